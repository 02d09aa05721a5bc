/*
 * Runs a car-booking form, for both new and edited bookings, as a ListView whose rows are a list
 * of item kinds rebuilt from the activity's fields after every change. setupBasePage chooses
 * Create or Update mode. The date and time pickers change the rental range, clear the car choice
 * and start a new search for available cars. Picking a car copies its pricing into the integer
 * price fields. Confirming sends a POST or PUT for the booking, then a PATCH with a pricing
 * snapshot built from those fields, and the activity finishes with RESULT_OK. Each Fuel callback
 * writes the shared flags and lists, then calls updateListView to redraw, so the form always
 * reflects the latest request state.
 */
package com.lordeza.dhdealer.controller

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.icu.util.Calendar
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lordeza.dhdealer.AppPreferences
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.FirebaseEvent
import com.lordeza.dhdealer.enums.ItemsBookingCreateAndUpdate
import com.lordeza.dhdealer.extension.addMoreHour
import com.lordeza.dhdealer.extension.convertToInt
import com.lordeza.dhdealer.extension.checkPhoneNumberBeforeCreateOrUpdateBooking
import com.lordeza.dhdealer.extension.formatCallAPI
import com.lordeza.dhdealer.extension.interval
import com.lordeza.dhdealer.extension.log
import com.lordeza.dhdealer.helper.HelperAPI
import com.lordeza.dhdealer.helper.HelperDate
import com.lordeza.dhdealer.model.Booking
import com.lordeza.dhdealer.model.BookingMini
import com.lordeza.dhdealer.model.CarAndPricing
import com.lordeza.dhdealer.model.Commerce
import com.lordeza.dhdealer.model.Singleton
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * Activity base for the booking screens; subclasses must call setupBasePage before anything else,
 * because it initialises firebase and actionBooking, which later steps use without checks.
 */
open class BaseCreateAndUpdateBooking: AppCompatActivity() {

    /**
     * The form's mode, which supplies the Thai labels for the action bar title, the action button
     * and the confirm dialog.
     */
    enum class ActionBooking {
        Create,
        Update;

        fun getTitle(): String {
            return when (this) {
                Create -> "ลงคิว"
                Update -> "แก้ไขการจอง"
            }
        }

        val buttonActionTitle: String get() {
            return when (this) {
                Create -> "สร้าง"
                Update -> "บันทึก"
            }
        }

        fun getAlertTitle(): String {
            return when (this) {
                Create -> "ต้องการสร้างบุคนี้ใช้ไหม"
                Update -> "ต้องการแก้ไขบุคนี้ใช้ไหม"
            }
        }
    }

    /**
     * A null value means a new booking. A non-null value sends confirm to the PUT endpoint, makes
     * a range change run the availability check first, and makes a walk-in update fetch the server
     * pricing before patching.
     */
    var bookingID: Int? = null
    var carSelected: CarAndPricing? = null
    /**
     * While true, the form's last row is Loading instead of ButtonAction, so the action cannot be
     * tapped a second time during a request.
     */
    var isCallingAPICreateBooking = false
    /**
     * Set only by the availability check and cleared by resetData; when true, the search reply
     * puts the booked car back at the top of the list.
     */
    var isCarCanUpdate = false
    /**
     * The price fields below hold whole amounts; collectPricing fills them from the chosen car,
     * and callAPIUpdateSnapshot sends them in the pricing PATCH.
     */
    var totalDays = 0
    var pricePerDay = 0
    var totalHour = 0
    var pricePerHour = 0
    var grandTotalPrice = 0
    var totalPriceForHour = 0
    var totalPriceForDays = 0
    var deliveryPrice = 0
    var pickupPrice = 0
    var depositPrice = 0
    var discount = 0
    var couponDiscount = 0
    /**
     * The default range is the current date to tomorrow, as HelperDate gives them.
     */
    var dateDelivery = HelperDate().currentDate()
    var datePickup = HelperDate().tomorrow()
    /**
     * While true, the form stops after the two date rows with a Loading row, and no car or pricing
     * rows appear.
     */
    var isCallingAPISearchCar = false
    var userFirstName = ""
    var userLastName = ""
    var userPhoneNumber = ""
    var userEmail = ""
    var note = ""
    var couponCode = ""
    /**
     * Only WalkIn lets the user tap the date and car rows; it also chooses the discount row, while
     * Online chooses the promo-code row.
     */
    var bookingKind = BookingKind.WalkIn
    var carAvailable: MutableList<CarAndPricing> = mutableListOf()
    lateinit var firebase: FirebaseAnalytics
    /**
     * Read when editing, both in the car dialog and in the search reply, so it must be assigned
     * before either runs, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var booking: Booking
    /**
     * Holds the last search request, so that it can be cancelled before a new search is sent.
     */
    var request: CancellableRequest? = null
    lateinit var actionBooking: ActionBooking
    /**
     * Rebuilt from scratch by every updateListView; list positions from the click listener index
     * straight into it.
     */
    lateinit var items: ArrayList<ItemsBookingCreateAndUpdate>

    // ------------------------------ default functions ------------------------------ //
    fun setupBasePage(context: Context) {
        // In Update mode no search starts here, yet the searching flag is still set below, so the
        // form shows Loading until something calls callAPISearchAvailableCar.
        firebase = FirebaseAnalytics.getInstance(context)
        if (context is PageEditBooking) {
            actionBooking = ActionBooking.Update
        } else {
            actionBooking = ActionBooking.Create
            callAPISearchAvailableCar()
        }
        setupActionBar(actionBooking.getTitle())
        isCallingAPISearchCar = true
        updateListView()
    }

    /**
     * Call this after any change to the fields; it rebuilds the row list and then installs a fresh
     * adapter over it.
     */
    fun updateListView() {
        setupItems()
        setupListView()
    }

    private fun setupActionBar(title: String) {
        val actionBar = supportActionBar
        actionBar?.title = title
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupListView() {
        // -------- setup view
        val view = findViewById<ListView>(R.id.listView)
        // The adapter gets the current items and carSelected, so row contents follow the fields at
        // the moment of the redraw.
        view.adapter = AdapterBookingCreateAndUpdate(this, items, carSelected)

        // -------- on click listener
        findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            val item = items[position]
            when (item) {
                // Date and car rows respond only for walk-in bookings; for other kinds a tap does
                // nothing.
                ItemsBookingCreateAndUpdate.SelectDateDelivery -> {
                    if (bookingKind == BookingKind.WalkIn) {
                        datePicker(isDeliveryDate = true)
                    }
                }

                ItemsBookingCreateAndUpdate.SelectDatePickup -> {
                    if (bookingKind == BookingKind.WalkIn) {
                        datePicker(isDeliveryDate = false)
                    }
                }

                ItemsBookingCreateAndUpdate.ButtonSelectCar, ItemsBookingCreateAndUpdate.CarSelected -> {
                    if (bookingKind == BookingKind.WalkIn) {
                        showDialogCarAvailable()
                    }
                }

                // Confirming is the only way a create or update request is sent.
                ItemsBookingCreateAndUpdate.ButtonAction -> {
                    showAlertBoxConfirmAction()
                }

                else -> {

                }
            }
        }
    }

    /**
     * Row order: a header, then delivery and pickup dates, then either Loading (4 rows in all) or
     * the rows that depend on the cars.
     */
    private fun setupItems() {
        items = arrayListOf()
        items.add(ItemsBookingCreateAndUpdate.HeaderCar)
        items.add(ItemsBookingCreateAndUpdate.SelectDateDelivery)
        items.add(ItemsBookingCreateAndUpdate.SelectDatePickup)

        if (isCallingAPISearchCar) {
            items.add(ItemsBookingCreateAndUpdate.Loading)
        } else {
            carAvailableDidmount()
        }
    }

    /**
     * With a chosen car the full pricing and customer section follows; without one, the form shows
     * either the select-car button or a not-found row.
     */
    private fun carAvailableDidmount() {
        if (carSelected != null) {
            addRowPricingAndCustomerInfo(isCallingAPIBookingCreate = isCallingAPICreateBooking)
        } else {
            addRowSelectCar()
        }
    }

    /**
     * Counts 8 pricing rows, 1 discount or promo row (none for other kinds), 8 summary and
     * customer rows, then Loading or the button. For a walk-in booking this gives 18 rows here and
     * 21 in all.
     */
    private fun addRowPricingAndCustomerInfo(isCallingAPIBookingCreate: Boolean) {
        items.add(ItemsBookingCreateAndUpdate.CarSelected)
        items.add(ItemsBookingCreateAndUpdate.HeaderPricing)
        items.add(ItemsBookingCreateAndUpdate.CalculatePricingByDays)
        items.add(ItemsBookingCreateAndUpdate.CalculatePricingByHours)
        items.add(ItemsBookingCreateAndUpdate.PricingDelivery)
        items.add(ItemsBookingCreateAndUpdate.PricingPickup)
        items.add(ItemsBookingCreateAndUpdate.HeaderSummary)
        items.add(ItemsBookingCreateAndUpdate.PricingTotalPrice)

        when (bookingKind) {
            BookingKind.WalkIn -> {
                items.add(ItemsBookingCreateAndUpdate.PricingDiscount)
            }

            BookingKind.Online -> {
                items.add(ItemsBookingCreateAndUpdate.PricingPromoCode)
            }

            else -> {}
        }

        items.add(ItemsBookingCreateAndUpdate.PricingTotalCustomerPay)
        items.add(ItemsBookingCreateAndUpdate.PricingDeposit)
        items.add(ItemsBookingCreateAndUpdate.Remark)
        items.add(ItemsBookingCreateAndUpdate.HeaderCustomer)
        items.add(ItemsBookingCreateAndUpdate.CustomerFirstName)
        items.add(ItemsBookingCreateAndUpdate.CustomerLastName)
        items.add(ItemsBookingCreateAndUpdate.CustomerPhoneNumber)
        items.add(ItemsBookingCreateAndUpdate.CustomerEmail)

        if (isCallingAPIBookingCreate) {
            items.add(ItemsBookingCreateAndUpdate.Loading)
        } else {
            items.add(ItemsBookingCreateAndUpdate.ButtonAction)
        }
    }

    private fun addRowSelectCar() {
        // An empty carAvailable list yields AvailableCarNotFound, so the user cannot open the
        // picker without choices.
        val carFound = carAvailable.size > 0
        if (carFound) {
            items.add(ItemsBookingCreateAndUpdate.ButtonSelectCar)
        } else if (!carFound) {
            items.add(ItemsBookingCreateAndUpdate.AvailableCarNotFound)
        }
    }

    // ------------------------------ actions ------------------------------ //
    private fun showDialogCarAvailable() {
        // Labels are built in the same order as carAvailable, so the index the dialog returns maps
        // straight onto that list; -1 means no row is checked at first.
        val carAvailableName: List<CharSequence> = carAvailable.map { it.car.modelAndYearWithLicensePlate() }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("รถว่างในช่วงเวลาที่เลือก (${carAvailable.size})")
        builder.setSingleChoiceItems(carAvailableName.toTypedArray(), -1)  { dialogInterface, selected ->
            if (bookingID == null || carSelected == null) {
                carSelected = carAvailable[selected]
            } else {
                if (booking.bookingBegin == dateDelivery && booking.bookingEnd == datePickup) {
                    carSelected!!.car = carAvailable[selected].car
                } else {
                    carSelected = carAvailable[selected]
                }
            }
            // The pricing fields are refreshed before the redraw, so the new rows show the chosen
            // car's figures.
            collectPricing()
            updateListView()
            dialogInterface.dismiss()
        }
        builder.create().show()
    }

    private fun showAlertBoxConfirmAction() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(actionBooking.getAlertTitle())
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // bookingID decides the endpoint; the negative button only closes the dialog.
                    if (bookingID == null) {
                        callAPICreateBooking()
                    } else {
                        callAPIUpdateBooking()
                    }
                }

                DialogInterface.BUTTON_NEGATIVE -> {}
            }
        }
        builder.setPositiveButton("ใช่", dialogClickListener)
        builder.setNegativeButton("ยกเลิก", dialogClickListener)
        builder.create().show()
    }

    /**
     * Derives the day total from the others. For example, with grand 5000, pickup 300, delivery
     * 200 and grace 500, the days total 4000. Three dates give 1333 a day by integer division, and
     * 2 grace hours give 250 an hour. With zero days or hours, the old per-unit rate is kept.
     * Without a chosen car, nothing changes.
     */
    private fun collectPricing() {
        if (carSelected != null) {
            val pricing = carSelected!!.pricing
            totalDays = pricing.dates.size
            totalHour = pricing.gracePeriodCount
            totalPriceForHour = pricing.gracePeriodPrice.value.convertToInt()
            deliveryPrice = pricing.deliveryPrice.value.convertToInt()
            pickupPrice = pricing.pickupPrice.value.convertToInt()
            depositPrice = pricing.depositPrice.value.convertToInt()
            grandTotalPrice = pricing.grandTotalPrice.value.convertToInt()
            totalPriceForDays = grandTotalPrice - pickupPrice - deliveryPrice - totalPriceForHour

            if (totalHour > 0) this.pricePerHour = totalPriceForHour / totalHour
            if (totalDays > 0) this.pricePerDay = totalPriceForDays / totalDays
        }
    }

    /**
     * Clearing isCarCanUpdate here means the booked car is re-added only if the next availability
     * check allows it again.
     */
    private fun resetData() {
        carAvailable = mutableListOf()
        carSelected = null
        isCarCanUpdate = false
    }

    // ------------------------------ helper ------------------------------ //
    val paramsSearchAvailableCar: List<Pair<String, String>>
        get() {
            // The search range is sent in API format; the branches filter is added only when the
            // current branch id is not 0.
            val params = mutableListOf(
                "start_date" to dateDelivery.formatCallAPI(),
            )
            params.add("end_date" to datePickup.formatCallAPI())
            if (Singleton.currentBranch.id != 0) {
                params.add("branches" to Singleton.currentBranch.id.toString())
            }
            return params
        }

    /**
     * result.get() throws on a failed request, so errors reach the caller's catch. Each element of
     * "data" becomes one CarAndPricing, sorted by license plate so the picker has a steady order.
     */
    private fun newCarAndPricingFromJson(data: Result<FuelJson, FuelError>): MutableList<CarAndPricing> {
        val carAndPricing: MutableList<CarAndPricing> = mutableListOf()
        val jsonArray = data.get().obj().getJSONArray("data")
        for (i in 0 until jsonArray.length()) {
            val jsonObject: JSONObject = jsonArray.getJSONObject(i)
            val pricing = CarAndPricing(jsonObject)
            carAndPricing.add(pricing)
        }
        if (carAndPricing.size > 1) {
            carAndPricing.sortBy { it.car.licensePlate }
        }
        return carAndPricing
    }

    /**
     * Opens on the stored date for the side being edited. Choosing a day replaces only year, month
     * and day, keeping the old time, then opens the time picker with the same calendar.
     */
    private fun datePicker(isDeliveryDate: Boolean) {
        val calendar = Calendar.getInstance()
        calendar.time = if (isDeliveryDate) dateDelivery else datePickup
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            calendar[Calendar.DAY_OF_MONTH] = day
            calendar[Calendar.MONTH] = month
            calendar[Calendar.YEAR] = year
            timePicker(calendar, isDeliveryDate)
        }
        val dpd = DatePickerDialog(
            this,
            dateSetListener,
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH])
        dpd.show()
    }

    /**
     * For delivery, pickup moves to delivery plus 4 hours whenever it would fall within 4 hours of
     * delivery or before it. For example, delivery 10:00 with pickup 12:00 moves pickup to 14:00.
     */
    private fun timePicker(calendar: Calendar, isDeliveryDate: Boolean) {
        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            calendar[Calendar.HOUR_OF_DAY] = hourOfDay
            calendar[Calendar.MINUTE] = minute

            if (isDeliveryDate) {
                dateDelivery = calendar.time.interval()
                val plusFourHour = dateDelivery.addMoreHour(4)
                val diffDatesDeliveryAndPickup = dateDelivery.compareTo(datePickup)
                val diffDatesPlusFourHourAndPickup = plusFourHour.compareTo(datePickup)

                if (diffDatesDeliveryAndPickup > 0 || diffDatesDeliveryAndPickup == 0) {
                    datePickup = dateDelivery.addMoreHour(4)
                }

                if (diffDatesPlusFourHourAndPickup > 0) {
                    datePickup = dateDelivery.addMoreHour(4)
                }

            } else {
                // A new pickup is accepted only when it is later than delivery plus 4 hours, by
                // compareTo. For example, with delivery 10:00, a pickup of 14:00 compares equal
                // and is dropped silently, while 14:01 is kept. The reset and the search below run
                // either way.
                val newDatePickup = calendar.time.interval()
                val plusFourHour = dateDelivery.addMoreHour(4)
                val diffDatesPickupAndDelivery = newDatePickup.compareTo(dateDelivery)
                val diffDatesPlusFourHourAndNewPickup = plusFourHour.compareTo(newDatePickup)

                if (diffDatesPickupAndDelivery > 0 && diffDatesPlusFourHourAndNewPickup < 0) {
                    datePickup = newDatePickup
                }
            }
            // Any change of date or time clears the car list and the selection, because
            // availability and pricing depend on the range. The search is then run again; when
            // editing, only once the availability check has answered, because its reply decides
            // whether the booked car is offered again.
            resetData()
            if (bookingID != null) {
                callAPICheckCarAvailableBeforeUpdateDate()
            } else {
                callAPISearchAvailableCar()
            }
        }
        // The last argument turns on the 24-hour clock.
        val tpd = TimePickerDialog(this, timeSetListener, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], true)
        tpd.show()
    }

    /**
     * Uses carSelected!!, so callers check for a car first. Only the car, range, note and customer
     * fields go here; the prices travel in the later pricing PATCH.
     */
    private val paramsCreateAndUpdateBooking: MutableList<Pair<String, Any>>
        get() {
            val params: MutableList<Pair<String, Any>> = mutableListOf(
                "car_id" to carSelected!!.car.id
            )
            params.add("booking_begin" to dateDelivery.formatCallAPI())
            params.add("booking_end" to datePickup.formatCallAPI())
            params.add("dealer_note" to note)
            params.add("customer_first_name" to userFirstName)
            params.add("customer_last_name" to userLastName)
            params.add("customer_phone_number" to userPhoneNumber.checkPhoneNumberBeforeCreateOrUpdateBooking())
            params.add("customer_email" to userEmail)
            return params
        }

    // ------------------------------ API calls ------------------------------ //
    private fun callAPICreateBooking() {
        firebase.log(FirebaseEvent.CreateBooking, null)
        isCallingAPICreateBooking = true
        updateListView()
        if (carSelected == null) {
            return
        }
        HelperAPI().setupBaseAPI()
        Fuel.post("/api/v2/bookings", paramsCreateAndUpdateBooking).responseJson { _, _, result ->
            try {
                val data = result.get().obj().getJSONObject("data")
                val bookingMini = BookingMini(data)
                callAPIUpdateSnapshot(bookingMini)
            } catch (error: Exception) {
                Toast.makeText(this, result.toString(), Toast.LENGTH_SHORT).show()
                isCallingAPICreateBooking = false
                updateListView()
            }
        }
    }

    /**
     * The flag is cleared as soon as the reply arrives. Online bookings finish at once with no
     * pricing patch, and walk-in bookings go on to the snapshot steps. A kind other than these two
     * does nothing further.
     */
    private fun callAPIUpdateBooking() {
        firebase.log(FirebaseEvent.EditBooking, null)
        isCallingAPICreateBooking = true
        updateListView()
        if (carSelected == null) {
            return
        }
        HelperAPI().setupBaseAPI()
        Fuel.put("/api/v2/bookings/$bookingID", paramsCreateAndUpdateBooking).responseJson { _, _, result ->
            isCallingAPICreateBooking = false
            try {
                val data = result.get().obj().getJSONObject("data")
                val bookingMini = BookingMini(data)
                when (bookingMini.kind) {
                    BookingKind.Online -> afterUpdatedBookingOnline()
                    BookingKind.WalkIn -> afterUpdatedBookingWalkIn(bookingMini)
                    else -> {}
                }
            } catch (error: Exception) {
                Toast.makeText(this, result.toString(), Toast.LENGTH_SHORT).show()
                updateListView()
            }
        }
    }

    private fun afterUpdatedBookingOnline() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * On the update path bookingID is set, so this goes through callAPISnapshot to fetch the
     * server pricing before the patch.
     */
    private fun afterUpdatedBookingWalkIn(booking: BookingMini) {
        if (bookingID == null) {
            callAPIUpdateSnapshot(booking)
        } else {
            callAPISnapshot(booking)
        }
    }

    /**
     * The query string is built by hand from the new range and the booking id.
     */
    private fun callAPICheckCarAvailableBeforeUpdateDate() {
        var url = "/api/v2/check_car_for_update_date?"
        url += "start_date=${dateDelivery.formatCallAPI()}&"
        url += "end_date=${datePickup.formatCallAPI()}&"
        url += "booking_id=$bookingID"
        // The Loading row shows at once, while the search waits for this answer.
        isCallingAPISearchCar = true
        updateListView()
        HelperAPI().setupBaseAPI()
        Fuel.get(url).responseJson { _, _, result ->
            try {
                // If this call fails, isCarCanUpdate stays false from resetData, so the booked car
                // is left out; the search below runs in both cases.
                isCarCanUpdate = result.get().obj().getBoolean("is_car_can_update")
            } catch (error: Exception) {
                Toast.makeText(this, result.toString(), Toast.LENGTH_SHORT).show()
            }
            callAPISearchAvailableCar()
        }
    }

    /**
     * Replaces carSelected's pricing with the server's overridden snapshot. That matters because
     * bodyDate takes its list of dates from that pricing, while the amounts still come from the
     * fields. On failure the form is redrawn with the button back, since the flag was cleared
     * earlier.
     */
    private fun callAPISnapshot(booking: BookingMini) {
        val api = "/commerce/api/v2/bookings/${booking.paymentID}/pricing"
        Fuel.get(api).responseJson { _, _, result ->
            try {
                val data = result.get().obj().getJSONObject("data")
                carSelected!!.pricing = Commerce(data).overriddenSnapshot
                callAPIUpdateSnapshot(booking)
            } catch (error: Exception) {
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                updateListView()
            }
        }
    }

    /**
     * Builds the JSON by string joining. For example, 2 hours at 500 gives {"count": 2,"price":
     * "500"}. Prices go as strings, while the hour count and discount_price go as numbers.
     */
    private fun callAPIUpdateSnapshot(booking: BookingMini) {
        val grace = "{\"count\": $totalHour,\"price\": \"$totalPriceForHour\"}"
        var overriddenSnapshotData = "{ "
        overriddenSnapshotData += "\"delivery_price\": \"$deliveryPrice\","
        overriddenSnapshotData += "\"pickup_price\": \"$pickupPrice\","
        overriddenSnapshotData += "\"deposit_price\": \"$depositPrice\","
        overriddenSnapshotData += "\"grace_period\": $grace,"
        overriddenSnapshotData += "\"dates\": ${bodyDate()}}"

        var body = "{ "
        body += "\"current_snapshot\": \"overridden_snapshot\","
        body += "\"overridden_snapshot_data\": $overriddenSnapshotData,"
        body += "\"discount_price\": $discount}"

        // The server expects the whole object nested under a "pricing" key.
        body = "{ \"pricing\": $body }"

        val api = "/commerce/api/v2/bookings/${booking.paymentID}/pricing"
        HelperAPI().setupBaseAPI()
        // This request sets its own Authorization header from the stored session token and
        // declares a JSON body.
        Fuel.patch(api).header(mapOf("Authorization" to AppPreferences.employee.sessionToken,
            "Content-Type" to "application/json")).body(body, Charset.forName("utf-8")).responseJson{ _, _, result ->
            try {
                // get() throws on failure, so only a successful reply sets the result and closes
                // the screen.
                result.get()
                setResult(RESULT_OK)
                finish()
            } catch (error: Exception) {
                // An update gets its action button back to try again. A new booking is already
                // stored, so its Loading row stays and it cannot be sent twice.
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                updateListView()
            }
        }
    }

    /**
     * Makes one object per pricing date, keyed by date.date. For example, 4000 over 3 days at 1333
     * leaves a remainder of 1, so the first day gets 1334 and the others 1333, which adds back up
     * to 4000. After the search reply recomputes the totals, the day total equals the rate times
     * the days, so the remainder is 0.
     */
    private fun bodyDate(): String {
        val pricing = carSelected!!.pricing
        var body = "{"
        var i = 0
        for (date in pricing.dates) {
            var price = pricePerDay
            // spread the remainder of the day total over the first days
            val remainder = totalPriceForDays % totalDays
            if ((i == 0 && remainder > 0) || (remainder > 0 && i < remainder)) price += 1

            body += "\""+ date.date + "\": {"
            body += " \"name\": \"" + date.name + "\","
            body += "\"price\": \"" + price.toString() + "\","
            body += "\"type\": \"" + date.type + "\"},"
            i++
        }

        // Drops the comma after the last entry. With no entries the result is {}, and the modulo
        // in the loop never runs.
        if (totalDays > 0) body = body.substring(0, body.length - 1)
        return "$body}"
    }

    /**
     * Public so that subclasses can start a search. It marks searching and redraws before sending,
     * so Loading appears at once.
     */
    fun callAPISearchAvailableCar() {
        isCallingAPISearchCar = true
        updateListView()
        HelperAPI().setupBaseAPI()
        // cancel the previous request before sending a new one
        request?.cancel()
        request = Fuel.get("/api/v2/search_dealer_car_and_pricing", paramsSearchAvailableCar).responseJson { _, _, result ->
            this.responseAPISearchAvailableCar(result)
        }
    }
    /**
     * The searching flag is cleared before parsing, so a successful redraw shows the car rows
     * again.
     */
    private fun responseAPISearchAvailableCar(result: Result<FuelJson, FuelError>) {
        isCallingAPISearchCar = false
        try {
            carAvailable = newCarAndPricingFromJson(result)

            // Days and hours are recomputed from the new range, using the per-unit rates kept from
            // the last collectPricing. For example, Monday 10:00 to Wednesday 13:00 is 51 hours,
            // which is 2 days and 3 hours. At 1333 and 250, that is 2666 plus 750, and delivery
            // and pickup are then added for the grand total.
            if (isCarCanUpdate && booking.currentSnapshot != null) {
                // new date from user selected
                val mSec = datePickup.time - dateDelivery.time
                totalDays = TimeUnit.MILLISECONDS.toDays(mSec).toInt() // one day == 86400000 milliseconds
                totalPriceForDays = pricePerDay * totalDays
                totalHour = ((mSec - (totalDays * 86400000L)) / (60 * 60 * 1000)).toInt() // one hour == 3600000 milliseconds
                totalPriceForHour = pricePerHour * totalHour
                grandTotalPrice = totalPriceForDays + totalPriceForHour + deliveryPrice + pickupPrice
                // The re-added car carries the booking's stored snapshot as its pricing, while the
                // recomputed fields are what the later PATCH sends.
                val pricing = CarAndPricing(booking.car, booking.currentSnapshot!!)

                // add car on first position to allow the user select this car again
                carAvailable.add(0, pricing)
                // set this car selected by default
                carSelected = pricing
            }

            updateListView()
        } catch (error: Exception) {
            Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
        }
    }
}
