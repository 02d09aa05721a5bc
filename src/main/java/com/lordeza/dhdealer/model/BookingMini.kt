/*
 * Parses a lighter booking summary from JSON. Begin, end, creation and update times are required
 * strings converted with HelperDate.convertStringToDate. Kind and state are mapped to enums as in
 * BookingCard. Scheduled begin and end, payment id and customer are optional and come from
 * HelperModel lookups that can leave them null. The constructor is declared to throw
 * ParseException, and the id is hidden behind getId and setId.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.BookingState
import com.lordeza.dhdealer.enums.HelperBookingKind
import com.lordeza.dhdealer.enums.HelperBookingState
import com.lordeza.dhdealer.helper.HelperDate
import com.lordeza.dhdealer.helper.HelperModel
import java.text.ParseException
import java.util.Date
import org.json.JSONObject

class BookingMini @Throws(ParseException::class) constructor(data: JSONObject) {
    /**
     * These are plain non-null vars with no initializer because init assigns each of them.
     */
    var bookingBegin: Date
    var bookingEnd: Date
    /**
     * The scheduled times are optional in the JSON and stay null when HelperModel finds no value.
     */
    var scheduledBegin: Date? = null
    var scheduledEnd: Date? = null
    var createdAt: Date
    var updatedAt: Date
    var kind: BookingKind
    var currentState: BookingState
    var paymentID: Int? = null
    var customer: Customer? = null

    private var id: Int = 0

    init {
        // A missing required key or a wrong type throws JSONException here, before any field is
        // assigned.
        val bookingId = data.getInt(ID)
        val bookingBegin: String = data.getString(BOOKING_BEGIN)
        val bookingEnd: String = data.getString(BOOKING_END)
        val createdAt: String = data.getString(CREATE_AT)
        val updatedAt: String = data.getString(UPDATE_AT)
        val kind: String = data.getString(KIND)
        val currentState: String = data.getString(CURRENT_STATE)

        this.id = bookingId

        // Dates are parsed with HelperDate rather than the convertToDate extension used by
        // BookingCard.
        this.bookingBegin = HelperDate().convertStringToDate(bookingBegin)
        this.bookingEnd = HelperDate().convertStringToDate(bookingEnd)
        this.scheduledBegin = HelperModel().getDateVariableFrom(data, SCHEDULED_BEGIN)
        this.scheduledEnd = HelperModel().getDateVariableFrom(data, SCHEDULED_END)
        this.createdAt = HelperDate().convertStringToDate(createdAt)
        this.updatedAt = HelperDate().convertStringToDate(updatedAt)
        this.kind = HelperBookingKind().init(kind)
        this.currentState = HelperBookingState().init(currentState)

        // The optional payment id and customer are looked up through HelperModel, so either can be
        // null after construction.
        this.paymentID = HelperModel().getIntVariableFrom(data, PAYMENT_ID)
        this.customer = HelperModel().getCustomerVariableFrom(data)
    }

    fun getId(): Int{
        return this.id
    }

    fun setId(id: Int){
        this.id = id
    }

    companion object {
        const val ID = "id"
        const val BOOKING_BEGIN = "booking_begin"
        const val BOOKING_END = "booking_end"
        const val SCHEDULED_BEGIN = "scheduled_begin"
        const val SCHEDULED_END = "scheduled_end"
        /**
         * The constant names differ from BookingCard's, but the keys are the same "created_at" and
         * "updated_at" strings.
         */
        const val CREATE_AT = "created_at"
        const val UPDATE_AT = "updated_at"
        const val KIND = "kind"
        const val CURRENT_STATE = "current_state"

        const val PAYMENT_ID = "payment_id"
    }
}
