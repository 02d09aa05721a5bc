package com.lordeza.dhdealer.model

import java.text.ParseException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Help Model: Car and Booking
 */
class CarAndBookings {

    // Car Data
    var car: Car

    // List Of BookingMini Data
    var bookings: List<BookingMini>


    // Constructor for this Model
    @Throws(ParseException::class)
    constructor(data: JSONObject) {

        // Car Data
        val car = Car(data)

        // List Of BookingMini Data
        val bookings = data.getJSONArray(BOOKINGS)

        // The car is parsed from the same top-level object that holds the bookings array, not from
        // a nested car key.
        this.car = car
        this.bookings = this.convertJSONDataToClassBookingMini(bookings)

    }


    /**
     * Helper Function to convert JSONArray Instance
     * @param data JSONArray data it's contains all data and each data by objectAtIndex IE JSONObject so we can parse. well
     * @throws ParseException Help if will throw if the data missing any key
     *  in sub objects
     * @return List of BookingMini
     */
    @Throws(ParseException::class)
    private fun convertJSONDataToClassBookingMini(data: JSONArray): List<BookingMini> {

        val bookingMiniList = mutableListOf<BookingMini>()

        // Start Loop
        data.let {
            // For an empty array the range is 0..-1, so the loop never runs and an empty list is
            // returned.
            for (i in 0..it.length() - 1) {

                val bookingData = it.getJSONObject(i)
                // A booking that fails to parse throws out of the whole constructor; a partial
                // list is never kept.
                val bookingMini = BookingMini(bookingData)


                bookingMiniList.add(bookingMini)
            }
        }

        // Return Data
        return bookingMiniList

    }

    private companion object {
        // Booking List Keys
        const val BOOKINGS = "bookings"
    }

}
