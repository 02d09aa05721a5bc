package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.BookingState
import com.lordeza.dhdealer.enums.HelperBookingState
import com.lordeza.dhdealer.extension.convertToDate
import java.util.Date
import org.json.JSONObject

/**
 * Help Model: Booking User History isn't full booking Model but it have some info about his
 * History that the dealer have
 */
class BookingUserHistory {


    // ID Data
    var id: Int

    // Dealership ID Data
    var dealershipID: Int

    // Booking Begin Date
    var bookingBegin: Date

    // Booking End Date
    var bookingEnd: Date

    // Current State Of Booking
    var currentState: BookingState

    // Location of Booking && pickup /dropoff/.. etc
    var location: Location

    /// Car Model That The User Booked
    var car: Car

    /**
     * Constructor this model to return instance of This model
     * @param data JSONObject Contains JSONObject instance contains data of nested JSONObject
     * @exception Exception return will throws when it missing a key that this model use it
     */
    constructor(data: JSONObject) {
        // All seven keys are required; any missing key or wrong type throws a JSONException before
        // a single field is assigned.
        val id = data.getInt(ID)
        val dealershipID = data.getInt(DEALERSHIP_ID)
        val bookingBegin = data.getString(BOOKING_BEGIN)
        val bookingEnd = data.getString(BOOKING_END)
        val currentState = data.getString(CURRENT_STATE)
        val locationObject = data.getJSONObject(LOCATION)
        val carObject = data.getJSONObject(CAR)

        this.id = id
        this.dealershipID = dealershipID
        this.bookingBegin = bookingBegin.convertToDate()
        this.bookingEnd = bookingEnd.convertToDate()
        this.currentState = HelperBookingState().init(currentState)
        // Location and Car are parsed from their own nested objects, and any exception they raise
        // propagates out of this constructor.
        this.location = Location(locationObject)
        this.car = Car(carObject)

    }

    /**
     * Keys must match the server's JSON field names; location and car name nested objects, not
     * scalars.
     */
    private companion object {

        // Key ID
        const val ID = "id"

        // Key Dealership ID
        const val DEALERSHIP_ID = "dealership_id"

        // Key Booking Begin
        const val BOOKING_BEGIN = "booking_begin"

        // Key Booking End
        const val BOOKING_END = "booking_end"

        // Key Current State
        const val CURRENT_STATE = "current_state"

        // Key location
        const val LOCATION = "location"

        // Key Car
        const val CAR = "car"

    }

}
