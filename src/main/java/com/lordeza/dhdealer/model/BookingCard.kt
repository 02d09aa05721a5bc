/*
 * Builds a booking record from one JSON object in its constructor. Required values are read first
 * with org.json getters, which throw JSONException on a missing key or wrong type, and are then
 * converted: date strings go through convertToDate, kind and state strings are mapped to enums by
 * the helper classes, and the nested car object becomes a Car. Optional notifications are
 * collected into a list sorted by creation time, while price and customer come from HelperModel
 * lookups that can yield null. The id is private and exposed only through getId and setId.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.BookingState
import com.lordeza.dhdealer.enums.HelperBookingKind
import com.lordeza.dhdealer.enums.HelperBookingState
import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.helper.HelperModel
import java.util.Date
import org.json.JSONObject

class BookingCard(data: JSONObject) {
    /**
     * These lateinit fields are all assigned at the end of init, so once the constructor returns
     * they are set; if parsing fails earlier, the constructor throws and no object exists.
     */
    lateinit var bookingBegin: Date
    lateinit var bookingEnd: Date
    lateinit var createdAt: Date
    lateinit var updatedAt: Date
    lateinit var kind: BookingKind
    lateinit var currentState: BookingState
    var isUseCouponCode: Boolean = false
    var price: Int? = null
    lateinit var car: Car
    var customer: Customer? = null
    var notifications: List<Notification>? = null

    /**
     * Kept private and reached through getId/setId instead of being a public property like the
     * other fields.
     */
    private var id: Int = 0

    init {
        // Every required key is read here, before any field is assigned, so a missing or mistyped
        // key aborts construction at this point.
        val bookingId = data.getInt(ID)
        val bookingBegin = data.getString(BOOKING_BEGIN)
        val bookingEnd = data.getString(BOOKING_END)
        val createdAt = data.getString(CREATED_AT)
        val updatedAt = data.getString(UPDATED_AT)
        val kind = data.getString(KIND)
        val currentState = data.getString(CURRENT_STATE)
        val isUseCouponCode = data.getBoolean(IS_USE_COUPON_CODE)
        val carJSONObject = data.getJSONObject(CAR)

        // Notifications are optional; keep them ordered oldest first
        var notifications = mutableListOf<Notification>()
        // optJSONArray returns null when the key is absent or not an array; the list then stays
        // empty, so notifications is an empty list, not null, after init.
        val notificationsJSON = data.optJSONArray(NOTIFICATIONS)
        if(notificationsJSON != null) {
            for (idx in 0 until notificationsJSON.length()) {
                val jsonObject = notificationsJSON.getJSONObject(idx)
                notifications.add(Notification(jsonObject))
            }
            // sortBy is stable and orders by createdAt ascending: entries created at t3 then t1
            // become t1, t3. The guard only skips lists with zero or one entry.
            if(notifications.size > 1) {
                notifications.sortBy {
                    it.createdAt
                }
            }
        }

        this.id = bookingId
        this.bookingBegin = bookingBegin.convertToDate()
        this.bookingEnd = bookingEnd.convertToDate()
        this.createdAt = createdAt.convertToDate()
        this.updatedAt = updatedAt.convertToDate()
        this.kind = HelperBookingKind().init(kind)
        this.currentState = HelperBookingState().init(currentState)
        this.isUseCouponCode = isUseCouponCode
        // Unlike BookingCard's other scalars, price is a nullable Int taken from HelperModel
        // instead of a direct getInt.
        this.price = HelperModel().getIntVariableFrom(data, PRICE)
        this.car = Car(carJSONObject)
        this.customer = HelperModel().getCustomerVariableFrom(data)
        this.notifications = notifications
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
        const val CREATED_AT = "created_at"
        const val UPDATED_AT = "updated_at"
        const val KIND = "kind"
        const val CURRENT_STATE = "current_state"
        const val IS_USE_COUPON_CODE = "is_use_coupon_code"
        const val PRICE = "price"
        const val CAR = "car"
        const val NOTIFICATIONS = "notifications"
    }
}
