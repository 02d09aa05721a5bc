/*
 * Loads an existing booking for editing and fills the shared fields of the base create/update
 * screen from it. On create, the booking ID from the intent starts a show request. If the returned
 * booking has a payment ID, a second request fetches its pricing data into the booking's commerce
 * before the fields are filled; otherwise they are filled right away. Both response handlers store
 * what they parse on the inherited booking and show a toast if any step throws. After filling, the
 * screen searches available cars and refreshes its list view.
 */
package com.lordeza.dhdealer.controller

import android.os.Bundle
import android.widget.Toast
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.IntentName
import com.lordeza.dhdealer.extension.displayPhoneNumberOnUpdateBooking
import com.lordeza.dhdealer.helper.HelperAPI
import com.lordeza.dhdealer.model.Booking
import com.lordeza.dhdealer.model.CarAndPricing
import com.lordeza.dhdealer.model.Commerce
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

class PageEditBooking : BaseCreateAndUpdateBooking() {

    // MARK: Life Cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page_edit_booking)
        setupBase()
        setupBasePage(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // Returns the superclass result after the back press has already been handled.
        return super.onSupportNavigateUp()
    }

    // MARK: Methods

    private fun setupBase() {
        // A missing extra yields 0, and the show request is still sent with that ID.
        bookingID = intent.getIntExtra(IntentName.BookingID.name, 0)
        // The request is asynchronous, so the fields are filled only later, inside a response
        // handler.
        callAPIShow()
    }

    private fun actionAfterGetBooking() {
        // Fields must be assigned before the car search and list refresh, which run next and come
        // after them.
        assignBookingToVariable()
        callAPISearchAvailableCar()
        updateListView()
    }

    private fun assignBookingToVariable() {
        val customer = booking.customer
        val snapshot = booking.currentSnapshot
        val car = booking.car

        // Dates
        carSelected = CarAndPricing(car, booking.currentSnapshot!!)
        this.note = booking.dealerNote ?: ""
        dateDelivery = booking.bookingBegin
        datePickup = booking.bookingEnd
        bookingKind = booking.kind
        this.couponCode = booking.couponCode ?: ""
        couponDiscount = booking.couponDiscount

        // Customer
        customer?.let {
            userFirstName = it.firstName ?: ""
            userLastName = it.lastName ?: ""
            userEmail = it.email ?: ""
            // The stored phone number passes through the extension formatter before it fills the
            // field.
            userPhoneNumber = it.phoneNumber?.displayPhoneNumberOnUpdateBooking() ?: ""
        }

        // Snapshot
        snapshot?.let {
            totalDays = it.dates.size
            totalPriceForDays = it.totalPrice.valueInt
            // Integer division truncates: for example, 1000 over 3 dates gives 333, and zero dates
            // throws an ArithmeticException, which is caught as above.
            pricePerDay = totalPriceForDays.div(totalDays)

            // Hourly
            pricePerHour = it.gracePeriodPricePerHour
            totalHour = it.gracePeriodCount
            totalPriceForHour = it.gracePeriodPrice.valueInt

            // Delivery
            deliveryPrice = it.deliveryPrice.valueInt

            // Pickup
            pickupPrice = it.pickupPrice.valueInt

            // Deposit
            depositPrice = it.depositPrice.valueInt

            // Discount
            discount = booking.commerce!!.discountPrice.valueInt

            // Grand Total
            it.grandTotalPrice.valueInt.let { grandTotalWithoutDiscount ->
                // snapshot total excludes the discount and the coupon, so add them back
                grandTotalPrice = grandTotalWithoutDiscount + discount + couponDiscount
            }
        }
    }

    // MARK: API method

    private fun callAPIShow() {
        HelperAPI().setupBaseAPI()
        Fuel.get("/public_api/ios/v1/dealers/bookings/${bookingID}")
            .responseJson { _, _, result -> responseFromAPIShow(result) }
    }

    private fun callAPISnapshot(paymentID: Int) {
        HelperAPI().setupBaseAPI()
        Fuel.get("/commerce/api/v2/bookings/${paymentID}/pricing")
            .responseJson { _, _, result -> responseFromAPISnapshot(result) }
    }

    // MARK: Response Handler

    private fun responseFromAPIShow(result: Result<FuelJson, FuelError>) {
        try {
            val booking = bookingFromJson(result)
            this.booking = booking
            // The payment ID picks the path: with one, filling waits for the pricing response;
            // without one, it happens now.
            if (booking.paymentID != null) {
                val paymentID = booking.paymentID!!
                callAPISnapshot(paymentID)
            } else {
                actionAfterGetBooking()
            }
        } catch (error: Exception) {
            Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun responseFromAPISnapshot(result: Result<FuelJson, FuelError>) {
        try {
            // Commerce is set before the fields are filled, because the discount assignment reads
            // it with !!.
            booking.commerce = commerceFromJson(result)
            actionAfterGetBooking()
        } catch (error: Exception) {
            Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
        }
    }

    // MARK: Parser

    private fun bookingFromJson(result: Result<FuelJson, FuelError>): Booking {
        // result.get() throws the FuelError when the request failed, so the caller's catch handles
        // network errors too.
        val json = result.get().obj()
            .getJSONObject("data")
            .getJSONObject("booking")
        val booking = Booking(json)
        if (booking.user != null) { // Leave the current booking out of the user's history
            // For example, history IDs 5, 7 and 9 with booking ID 7 leave 5 and 9.
            booking.user!!.bookingsHistory = booking.user!!.bookingsHistory.filter { it.id != booking.id }
        }
        return booking
    }

    private fun commerceFromJson(result: Result<FuelJson, FuelError>): Commerce {
        // Unlike the show response, the pricing payload is read directly from the data object.
        val json = result.get().obj()
            .getJSONObject("data")
        return Commerce(json)
    }
}
