/*
 * Names four card kinds, each mapped by id to a distinct fixed Int from 1 to 4.
 */
package com.lordeza.dhdealer.enums

enum class CardType {
    Loading,
    Booking,
    End,
    NotFound;

    val id: Int get() {
        return when(this) {
            Loading -> 1
            Booking -> 2
            End -> 3
            NotFound -> 4
        }
    }
}
