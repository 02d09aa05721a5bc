/*
 * Parses a booking from JSON into typed fields, nested models and derived display values. Required
 * keys are read with strict getters and throw when absent. The nullable fields go through
 * HelperModel helpers instead. Transitions and versions are built one element at a time, and
 * versions are then filtered and sorted newest first. Commerce is left null after construction, so
 * currentSnapshot returns null and hasDiscount returns false until commerce is assigned.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.BookingState
import com.lordeza.dhdealer.enums.HelperBookingKind
import com.lordeza.dhdealer.enums.HelperBookingState
import com.lordeza.dhdealer.enums.SnapshotType
import com.lordeza.dhdealer.extension.addDashForPhoneNumber
import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.extension.removeCents
import com.lordeza.dhdealer.extension.replaceCountryCodeToZero
import com.lordeza.dhdealer.helper.HelperModel

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class Booking(data: JSONObject) {
    /* Parameters */
    var id: Int
    var dealershipID: Int
    var couponDiscount: Int
    var price: Int?
    var bookingBegin: Date
    var bookingEnd: Date
    var scheduledBegin: Date
    var scheduledEnd: Date
    var createdAt: Date
    var updatedAt: Date
    var note: String?
    var isUseCoupon: Boolean
    var dealerNote: String?
    var couponCode: String?
    var paymentID: Int?

    var customer: Customer?
    var user: User?
    var location: Location?
    var car: Car
    var kind: BookingKind
    var currentState: BookingState
    var bookingTransitions :List<BookingTransition>
    var bookingVersions: List<BookingVersion>
    var commerce: Commerce?

    /* Properties */
    val customerFullName: String get() {
        // The customer's name wins whenever a customer exists, even if that name is null. The
        // user's name is used only when there is no customer, and a null result becomes an empty
        // string.
        val variable = if (this.customer != null) this.customer?.fullName() else this.user?.fullName
        return variable ?: ""
    }

    val customerPhoneNumber: String get() {
        // The user's number is used only when the customer's number is null. An empty customer
        // number is kept and gives an empty string.
        val variable = if (this.customer?.phoneNumber != null) this.customer?.phoneNumber else this.user?.phoneNumber
        // A non-empty number has its country code replaced by a zero, and then dashes are
        // inserted.
        return if (variable.isNullOrEmpty()) "" else variable.replaceCountryCodeToZero().addDashForPhoneNumber()
    }

    val userHistory: Int get() {
        // Gives zero when there is no user or no history list.
        return this.user?.bookingsHistory?.count() ?: 0
    }

    /**
     * Counts the user's past bookings at this booking's dealership. For example, history with
     * dealership ids 3, 5 and 3 against dealershipID 3 gives 2.
     */
    val userUseWithDealer: Int get() {
        var result = 0
        this.user?.bookingsHistory?.forEach {
            if (it.dealershipID == this.dealershipID) {
                result++
            }
        }
        return result
    }

    val currentSnapshot: SnapshotDetails? get() {
        // The return happens inside let, so the trailing null is reached only when commerce is
        // null.
        this.commerce?.let { commerce ->
            return when (commerce.currentSnapshot) {
                SnapshotType.Snapshot -> commerce.snapshot
                SnapshotType.MergedSnapshot -> commerce.mergedSnapshot
                SnapshotType.OverriddenSnapshot -> commerce.overriddenSnapshot
            }
        }
        return null
    }

    val hasDiscount: Boolean get() {
        // Elvis binds tighter than the comparison, so this reads as (value ?: 0) > 0. A missing
        // commerce or discount therefore counts as no discount.
        return this.commerce?.discountPrice?.valueInt ?: 0 > 0
    }

    val locationTH: String get() {
        return this.location?.nameTH ?: ""
    }

    /* Initail */
    init {
        val id = data.getInt(ID)
        val dealershipID = data.getInt(DEALERSHIP_ID)
        val couponDiscount = data.getInt(COUPON_DISCOUNT)
        val bookingBeginString = data.getString(BOOKING_BEGIN)
        val bookingEndString = data.getString(BOOKING_END)
        val scheduledBeginString = data.getString(SCHEDULED_BEGIN)
        val scheduledEndString = data.getString(SCHEDULED_END)
        val createdAtString = data.getString(CREATE_AT)
        val updatedAtString = data.getString(UPDATE_AT)
        val isUseCoupon = data.getBoolean(IS_USE_COUPON)
        val kindString = data.getString(KIND)
        val currentStateString = data.getString(CURRENT_STATE)
        val bookingTransitionsArray = data.getJSONArray(BOOKING_TRANSITION)
        val bookingVersionsArray = data.getJSONArray(BOOKING_VERSION)
        val carObject = data.getJSONObject(CAR)

        this.id = id
        this.dealershipID = dealershipID
        // Positive values are integer-divided by 100 and the remainder is dropped, so 1550 becomes
        // 15. Zero and negative values are kept unchanged.
        this.couponDiscount = if (couponDiscount > 0) couponDiscount.div(100) else couponDiscount
        this.bookingBegin = bookingBeginString.convertToDate()
        this.bookingEnd = bookingEndString.convertToDate()
        this.scheduledBegin = scheduledBeginString.convertToDate()
        this.scheduledEnd = scheduledEndString.convertToDate()
        this.createdAt = createdAtString.convertToDate()
        this.updatedAt = updatedAtString.convertToDate()
        this.isUseCoupon = isUseCoupon

        // The car object is required, and Car parses it itself.
        this.car = Car(carObject)
        this.kind = HelperBookingKind().init(kindString)
        this.currentState = HelperBookingState().init(currentStateString)
        // Both arrays are required keys, and an empty array gives an empty list.
        this.bookingTransitions = convertDataToBookingTransition(bookingTransitionsArray)
        this.bookingVersions = convertDataToBookingVersion(bookingVersionsArray)
        // The nullable fields are read through HelperModel rather than strict getters.
        this.paymentID = HelperModel().getIntVariableFrom(data, PAYMENT_ID)
        // removeCents runs only when a price value was obtained.
        this.price = HelperModel().getIntVariableFrom(data, PRICE)?.removeCents()
        this.note = HelperModel().getStringVariableFrom(data, NOTE)
        this.dealerNote = HelperModel().getStringVariableFrom(data, DEALER_NOTE)
        this.couponCode = HelperModel().getStringVariableFrom(data, COUPON_CODE)
        this.customer = HelperModel().getCustomerVariableFrom(data)
        this.location = HelperModel().getLocationVariableFrom(data, LOCATION)
        this.user = HelperModel().getUserVariableFrom(data, USER)
        // Commerce is not read from data; it stays null until set from outside.
        this.commerce = null
    }

    /**
     * Keeps the array's order. Every element must be an object, or getJSONObject throws.
     */
    private fun convertDataToBookingTransition(jsonArray: JSONArray): List<BookingTransition> {
        val bookingTransition: MutableList<BookingTransition> = mutableListOf()
        for (index in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(index)
            bookingTransition.add(BookingTransition(jsonObject))
        }
        return bookingTransition
    }

    private fun convertDataToBookingVersion(jsonArray: JSONArray): List<BookingVersion> {
        val bookingVersion: MutableList<BookingVersion> = mutableListOf()
        for (index in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(index)
            bookingVersion.add(BookingVersion(jsonObject))
        }
        // Drops versions whose objectChanges is empty, then orders the rest newest first by
        // createdAt.
        return bookingVersion.filter { it.objectChanges.count() > 0} .sortedByDescending { it.createdAt }
    }

    /* Parameters Final */
    private companion object {
        const val ID                = "id"
        const val DEALERSHIP_ID     = "dealership_id"
        const val COUPON_DISCOUNT   = "coupon_discount"
        const val PAYMENT_ID        = "payment_id"
        const val PRICE             = "price"
        const val BOOKING_BEGIN     = "booking_begin"
        const val BOOKING_END       = "booking_end"
        const val SCHEDULED_BEGIN   = "scheduled_begin"
        const val SCHEDULED_END     = "scheduled_end"
        const val CREATE_AT         = "created_at"
        const val UPDATE_AT         = "updated_at"
        const val NOTE              = "note"
        const val IS_USE_COUPON     = "is_use_coupon_code"
        const val DEALER_NOTE       = "dealer_note"
        const val COUPON_CODE       = "coupon_code"
        const val KIND              = "kind"
        const val CURRENT_STATE     = "current_state"
        const val BOOKING_TRANSITION    = "booking_transitions"
        const val BOOKING_VERSION       = "booking_versions"
        const val LOCATION              = "location"
        const val CAR                   = "car"
        const val USER                  = "user"
    }
}
