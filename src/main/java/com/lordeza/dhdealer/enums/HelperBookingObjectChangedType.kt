/*
 * Maps the snake_case field name of a booking change to BookingObjectChangedType by exact match.
 */
package com.lordeza.dhdealer.enums

class HelperBookingObjectChangedType {
    fun init(bookingChangeType: String): BookingObjectChangedType {
        // "car_id" maps to Car, and any unlisted or differently cased name gives Unknown rather
        // than failing.
        return when(bookingChangeType) {
            "booking_begin" -> BookingObjectChangedType.BookingBegin
            "booking_end" -> BookingObjectChangedType.BookingEnd
            "note" -> BookingObjectChangedType.Note
            "dealer_note" -> BookingObjectChangedType.DealerNote
            "car_id" -> BookingObjectChangedType.Car
            else -> BookingObjectChangedType.Unknown
        }
    }
}
