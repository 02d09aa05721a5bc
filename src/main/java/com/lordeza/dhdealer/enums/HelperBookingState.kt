/*
 * Parses a lowercase booking state string; there is no "drafted" case, so that string and any
 * unknown or differently cased one become Drafted.
 */
package com.lordeza.dhdealer.enums

class HelperBookingState {
    fun init(bookingStateString: String): BookingState {
        return when(bookingStateString) {
            "pending" -> BookingState.Pending
            "accepted" -> BookingState.Accepted
            "rejected" -> BookingState.Rejected
            "cancelled" -> BookingState.Cancelled
            else -> BookingState.Drafted
        }
    }
}
