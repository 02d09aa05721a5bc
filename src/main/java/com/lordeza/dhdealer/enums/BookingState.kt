/*
 * Models the five booking states and gives each a Thai label, a background color and a text color;
 * HelperBookingState parses strings into them and falls back to Drafted.
 */
package com.lordeza.dhdealer.enums

import android.graphics.Color

enum class BookingState {
    Drafted,
    Pending,
    Accepted,
    Rejected,
    Cancelled;

    val th: String get() {
        return when(this) {
            Drafted -> "ร่าง"
            Pending -> "รอการยืนยัน"
            Accepted -> "ยืนยัน"
            Rejected -> "ปฏิเสธ"
            Cancelled -> "ยกเลิก"
        }
    }

    /**
     * Drafted and Cancelled share the same grey, so only th tells them apart.
     */
    val color: Int get() {
        return when(this) {
            Drafted ->  Color.parseColor("#6C757D")
            Pending -> Color.parseColor("#FEBB00")
            Accepted -> Color.parseColor("#28A745")
            Rejected -> Color.parseColor("#DC3545")
            Cancelled ->  Color.parseColor("#6C757D")
        }
    }

    /**
     * Each call parses the hex string again and returns a packed ARGB Int.
     */
    val colorText: Int get() {
        return when(this) {
            Drafted ->  Color.parseColor("#FFFFFF")
            Pending -> Color.parseColor("#FFFFFF")
            Accepted -> Color.parseColor("#ABFFBB")
            Rejected -> Color.parseColor("#FFCFD8")
            Cancelled ->  Color.parseColor("#E6E6E6")
        }
    }
}
