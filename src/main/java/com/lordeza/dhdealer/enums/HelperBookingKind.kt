/*
 * Only the exact string "walk_in" gives WalkIn; every other string gives Online.
 */
package com.lordeza.dhdealer.enums

class HelperBookingKind {
    fun init(kindString: String): BookingKind {
        return when(kindString) {
            "walk_in" -> BookingKind.WalkIn
            else -> BookingKind.Online
        }
    }
}
