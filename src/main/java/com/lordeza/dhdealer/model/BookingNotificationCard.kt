/*
 * Builds a notification entry that also carries a summary of its booking. The top-level object
 * supplies the notification's id, event, seen flag and timestamps, and the nested "booking" object
 * supplies the booking id, begin, end, kind, price and car. Every value is read with throwing
 * getters, so any missing key aborts construction. serviceTime joins the formatted begin and end
 * dates each time it is read.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.HelperBookingKind
import com.lordeza.dhdealer.enums.HelperNotificationEvent
import com.lordeza.dhdealer.enums.NotificationEvent
import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.extension.newDisplayShortMonth
import java.util.Date
import org.json.JSONObject

class BookingNotificationCard(data: JSONObject) {
    var id: Int
    var event: NotificationEvent
    var seen: Boolean
    var createdAt: Date
    var updatedAt: Date

    /**
     * The fields from here down come from the nested booking object, not from the notification
     * itself.
     */
    var bookingID: Int
    var bookingBegin: Date
    var bookingEnd: Date
    var kind: BookingKind
    var price: Int
    var car: Car

    init {
        val eventString: String = data.getString(EVENT)
        val createdAtString = data.getString(CREATED_AT)
        val updatedAtString = data.getString(UPDATED_AT)
        val bookingJSONObject = data.getJSONObject(BOOKING)
        val bookingBeginString = bookingJSONObject.getString(BOOKING_BEGIN)
        val bookingEndString = bookingJSONObject.getString(BOOKING_END)
        val bookingKindString = bookingJSONObject.getString(KIND)
        val carJSONObject = bookingJSONObject.getJSONObject(CAR)

        this.id = data.getInt(ID)
        this.event = HelperNotificationEvent().init(eventString)
        this.seen = data.getBoolean(SEEN)
        this.createdAt = createdAtString.convertToDate()
        this.updatedAt = updatedAtString.convertToDate()

        // The same "id" key is used at both levels; here it is read from the booking object,
        // giving the booking's id instead of the notification's.
        this.bookingID = bookingJSONObject.getInt(ID)
        this.bookingBegin = bookingBeginString.convertToDate()
        this.bookingEnd = bookingEndString.convertToDate()
        this.kind = HelperBookingKind().init(bookingKindString)

        // Here price is a required non-null Int, whereas BookingCard treats it as optional.
        this.price = bookingJSONObject.getInt(PRICE)
        this.car = Car(carJSONObject)
    }

    /**
     * Computed on every access, not stored: it gives the begin and end dates, each formatted by
     * newDisplayShortMonth, joined by " - ".
     */
    val serviceTime: String get() {
        return this.bookingBegin.newDisplayShortMonth() + " - " + this.bookingEnd.newDisplayShortMonth()
    }

    companion object {
        const val ID = "id"
        const val EVENT = "event"
        const val SEEN = "seen"
        const val CREATED_AT = "created_at"
        const val UPDATED_AT = "updated_at"
        const val BOOKING = "booking"
        const val BOOKING_BEGIN = "booking_begin"
        const val BOOKING_END = "booking_end"
        const val KIND = "kind"
        const val PRICE = "price"
        const val CAR = "car"
    }
}
