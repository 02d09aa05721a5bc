/*
 * Distinguishes walk-in from online bookings and gives each a booking card color and a Thai title;
 * HelperBookingKind parses strings into it.
 */
package com.lordeza.dhdealer.enums

import android.graphics.Color

enum class BookingKind {
    WalkIn,
    Online;

    fun getColorBookingCard():Int {
        return when(this){
            WalkIn -> Color.parseColor("#003F87")
            Online -> Color.parseColor("#0073FF")
        }
    }

    val titleTH: String get() {
        return when(this) {
            WalkIn -> "วอร์คอิน"
            Online -> "ออนไลน์"
        }
    }
}
