/*
 * Enum with one constant, BookingID, and no members of its own.
 */
package com.lordeza.dhdealer.enums

enum class IntentName {
    BookingID
}
