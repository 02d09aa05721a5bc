/*
 * Five list states, from Start to NoBookingFound, with no attached data.
 */
package com.lordeza.dhdealer.enums

enum class StateRecycleView {
    Start,
    Refreshing,
    HasMore,
    NoMoreBooking,
    NoBookingFound
}
