/*
 * Names the states a booking can be updated to, each with its lowercase key.
 */
package com.lordeza.dhdealer.enums

enum class BookingUpdateToState{
    Accept,
    Reject,
    Cancel;

    val key: String get() {
        return when(this) {
            Accept -> "accept"
            Reject -> "reject"
            Cancel -> "cancel"
        }
    }
}
