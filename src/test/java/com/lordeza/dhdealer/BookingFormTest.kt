/*
 * Runs the booking screens end to end under Robolectric: the month grid of PageSpreadsheet and the
 * PageCreateBooking and PageEditBooking forms. Each test signs in through AppTest, launches a page
 * and waits with idleUntil for network replies. It then acts through views and dialogs and checks
 * both the screen and the JSON the backend stored. Helpers address form rows by list position,
 * which equals adapter position only because the tall screen keeps the list unscrolled. As the
 * assertions show, row 20 opens the save dialog, 14 holds the dealer note, and 16 to 18 hold the
 * customer's first name, last name and phone.
 */
package com.lordeza.dhdealer

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.ResponseTransformer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lordeza.dhdealer.controller.BaseCreateAndUpdateBooking
import com.lordeza.dhdealer.controller.PageCreateBooking
import com.lordeza.dhdealer.controller.PageDetails
import com.lordeza.dhdealer.controller.PageEditBooking
import com.lordeza.dhdealer.controller.PageSpreadsheet
import com.lordeza.dhdealer.model.Branch
import com.lordeza.dhdealer.model.Singleton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** A tall screen, so that every row of a form is laid out. */
@Config(qualifiers = "h6000dp")
class BookingFormTest : AppTest() {
    /**
     * Reads a booking's current JSON from the backend by id; first throws NoSuchElementException
     * when no booking has that id.
     */
    private fun booking(id: Int): JSONObject = backend.list("bookings").first { it.getInt("id") == id }

    /**
     * Signs in, then launches PageSpreadsheet directly instead of from the sign-in intent. Returns
     * only once the loading panel is GONE, so a test expecting a failed load needs the panel
     * hidden on failure too.
     */
    private fun grid(): PageSpreadsheet {
        signIn()
        val page = launch(PageSpreadsheet::class.java)
        idleUntil { page.findViewById<View>(R.id.loadingPanel).visibility == View.GONE }
        return page
    }

    /**
     * Every Button under layout_month, found depth first; the grid's booking bars are buttons
     * labelled with their booking id, such as "204".
     */
    private fun bars(page: Activity): List<Button> {
        fun find(view: View): List<Button> = when (view) {
            is Button -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return find(page.findViewById(R.id.layout_month))
    }

    /**
     * getChildAt counts on-screen children, so position n is adapter row n only while the list
     * sits at its top. It returns null until that row is laid out, which callers use as a
     * readiness check.
     */
    private fun row(page: Activity, position: Int): View? = page.findViewById<ListView>(R.id.listView).getChildAt(position)

    private fun tapRow(page: Activity, position: Int) {
        // Calls the list's item listener directly with a null view; the settle after it lets any
        // dialog the tap opens be shown.
        page.findViewById<ListView>(R.id.listView).performItemClick(null, position, position.toLong())
        settle()
    }

    /**
     * The free-text field of a form row; the !! fails the test at once if that row is not on
     * screen.
     */
    private fun field(page: Activity, position: Int): EditText = row(page, position)!!.findViewById(R.id.edit_text_info)

    /**
     * Pass finishes = false when the server is expected to refuse, because the page then stays
     * open and waiting on isFinishing would time out.
     */
    private fun save(page: Activity, finishes: Boolean = true) {
        tapRow(page, 20)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        if (finishes) idleUntil { page.isFinishing }
    }

    /** Picks a date and then a time in the two dialogs a date row opens. */
    private fun pick(page: Activity, position: Int, date: Calendar, hour: Int, minute: Int) {
        tapRow(page, position)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The time dialog appears only after the date is confirmed and the looper has run, so it
        // is the latest dialog only after this settle.
        settle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(hour, minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()
    }

    @Test
    fun theMonthGridShowsCarsAndBarsAndABarOpensItsBooking() {
        val page = grid()
        val month = page.findViewById<TextView>(R.id.textview_current_month).text.toString()
        val cars = page.findViewById<LinearLayout>(R.id.linear_layout_car_title)
        // Six cars are expected when no branch is chosen; the first car's title starts with its
        // plate.
        assertEquals(6, cars.childCount)
        assertTrue(texts(cars).first().startsWith("กข 1234"))
        val bar = bars(page).first { it.text == "204" }
        bar.performClick()
        settle()
        // A bar asks for confirmation first; only the positive button starts PageDetails with the
        // bar's booking id.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val details = nextStarted(page)
        assertEquals(PageDetails::class.java.name, details.component!!.className)
        assertEquals(204, details.getIntExtra("BookingID", 0))

        // Two months on at once: the first request is cancelled and says nothing.
        synchronized(backend) { repeat(2) { page.findViewById<Button>(R.id.button_next_month).performClick() } }
        idleUntil { page.findViewById<View>(R.id.loadingPanel).visibility == View.GONE }
        // After both next-month clicks, the month label must differ and the grid must again hold
        // six cars, so the later request's reply is the one drawn.
        assertFalse(month == page.findViewById<TextView>(R.id.textview_current_month).text.toString())
        assertEquals(6, cars.childCount)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGridThatCannotBeReadStopsLoadingAndSaysWhy() {
        // Without registration_year, reading the car list fails. The toast is expected to carry
        // org.json's message for the missing key, and grid() still returns because the loading
        // panel is hidden on failure.
        backend.list("cars").first().remove("registration_year")
        grid()
        assertEquals("No value for registration_year", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theGridShowsOnlyTheChosenBranchsCars() {
        // Set before grid() so that the first load asks for branch 2 only; its two cars are
        // expected, each title starting with ข.
        Singleton.currentBranch = Branch(2, "สาขาดอนเมือง")
        val cars = grid().findViewById<LinearLayout>(R.id.linear_layout_car_title)
        assertEquals(2, cars.childCount)
        assertTrue(texts(cars).all { it.startsWith("ข") })
    }

    @Test
    fun aNewBookingIsStoredPricedAndShownOnTheGrid() {
        val grid = grid()
        val barsBefore = bars(grid).size
        grid.findViewById<FloatingActionButton>(R.id.floating_action_button_create_booking).performClick()
        // The FAB only records an intent; Robolectric does not start it, so the test launches
        // PageCreateBooking with that intent itself.
        val page = launch(PageCreateBooking::class.java, nextStarted(grid))
        idleUntil { texts(page).contains("เลือกรถ") }
        tapRow(page, 3)
        val cars = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The car is chosen by its label rather than by position, so the order of the backend's
        // car list does not matter; that car is later expected as car_id 5.
        val names = (0 until cars.listView.adapter.count).map { cars.listView.adapter.getItem(it).toString() }
        shadowOf(cars.listView).performItemClick(names.indexOf("Vios 2022 [ คก 7890 ]"))
        settle()
        field(page, 14).setText("ส่งที่โรงแรม")
        field(page, 16).setText("สมศักดิ์")
        field(page, 17).setText("ทดสอบ")
        // Typed with +66; the stored phone number is expected as 0899998888, with the +66 prefix
        // replaced by 0.
        field(page, 18).setText("+66899998888")
        save(page)

        val created = backend.list("bookings").last()
        assertEquals(5, created.getInt("car_id"))
        assertEquals("walk_in", created.getString("kind"))
        assertEquals("ส่งที่โรงแรม", created.getString("dealer_note"))
        assertEquals("0899998888", created.getJSONObject("metadata").getJSONObject("customer").getString("phone_number"))
        val payment = backend.list("payments").last()
        // Saving also updates a payment, whose current_snapshot is expected to become
        // overridden_snapshot.
        assertEquals("overridden_snapshot", payment.getString("current_snapshot"))
        // The stored price is the form's grand total times 100; for example, a total of 2600 is
        // stored as 260000.
        assertEquals((page as BaseCreateAndUpdateBooking).grandTotalPrice * 100, created.getInt("price"))

        // A fresh grid, signed in again, must show exactly one more bar than before the booking
        // was made.
        val again = grid()
        assertEquals(barsBefore + 1, bars(again).size)
    }

    /** The price or customer field of each row on screen, by the row's title. */
    private fun shownFields(list: ListView): Map<String, EditText> = (0 until list.childCount).map { list.getChildAt(it) }
        .mapNotNull { row -> (row.findViewById<EditText?>(R.id.edit_text_price) ?: row.findViewById<EditText?>(R.id.edit_text_info))?.let { texts(row).first() to it } }.toMap()

    @Test
    @Config(qualifiers = "h240dp")
    fun aShortFormKeepsEachRowsValueAndStateWhileItScrolls() {
        // h240dp keeps only a few rows on screen, so scrolling makes the list reuse row views for
        // other positions.
        signIn()
        val page = launch(PageCreateBooking::class.java)
        val form = page as BaseCreateAndUpdateBooking
        val list = page.findViewById<ListView>(R.id.listView)
        // The car row is tapped only after the car search has finished.
        idleUntil { !form.isCallingAPISearchCar }
        tapRow(page, 3)
        // Chooses the first car in the dialog, whichever it is.
        shadowOf((ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView).performItemClick(0)
        settle()
        // A price field loses focus while the rows below it were never drawn.
        list.setSelection(5)
        settle()
        // shownFields knows only rows on screen, so every lookup has to follow the setSelection
        // and settle that bring its row into view; getValue throws otherwise.
        shownFields(list).getValue("วัน").let { it.onFocusChangeListener.onFocusChange(it, false) }
        list.setSelection(16)
        settle()
        // The names typed here must survive their views being reused while scrolling; they are
        // checked in the saved customer at the end.
        shownFields(list).getValue("ชื่อ :").setText("สมศักดิ์")
        list.setSelection(17)
        settle()
        shownFields(list).getValue("นามสกุล :").setText("ทดสอบ")
        // Up to the top and down again, a row at a time, as a finger scrolls.
        for (step in (1..60).map { -60 } + (1..60).map { 60 }) {
            // Each step moves 60 pixels: 60 steps up, then 60 down, so every row passes through
            // view reuse.
            list.scrollListBy(step)
            settle()
            // Only the five pricing rows are checked, whichever of them are on screen after this
            // step. Each must be enabled except the amount charged to the customer.
            shownFields(list).filterKeys { it in listOf("ราคารวม", "ส่วนลด", "ยอดที่เรียกเก็บจากลูกค้า", "ค่ามัดจำ", "ค่าส่งรถนอกสถานที่") }.forEach { (title, field) ->
                assertEquals(title, title != "ยอดที่เรียกเก็บจากลูกค้า", field.isEnabled)
                field.onFocusChangeListener.onFocusChange(field, false)
                // After losing focus, each pricing field must show the form's own value. For
                // example, the discount shows 0 and the charged amount equals grandTotalPrice.
                assertEquals(title, mapOf("ราคารวม" to form.grandTotalPrice, "ส่วนลด" to 0, "ยอดที่เรียกเก็บจากลูกค้า" to form.grandTotalPrice,
                    "ค่ามัดจำ" to form.depositPrice, "ค่าส่งรถนอกสถานที่" to form.deliveryPrice).getValue(title).toString(), field.text.toString())
            }
        }
        val email = shownFields(list).getValue("อีเมล์ :")
        // The email row must keep its email input type even after its view has been reused.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.inputType)
        save(page)
        val customer = backend.list("bookings").last().getJSONObject("metadata").getJSONObject("customer")
        // Only the two names were typed, and email is expected to be saved as an empty string
        // rather than left out.
        assertEquals(listOf("สมศักดิ์", "ทดสอบ", ""), listOf("first_name", "last_name", "email").map { customer.getString(it) })
    }

    @Test
    fun aDeliveryAfterThePickupMovesThePickupFourHoursLater() {
        signIn()
        val page = launch(PageCreateBooking::class.java)
        idleUntil { texts(page).contains("เลือกรถ") }
        val later = Calendar.getInstance().apply { add(Calendar.DATE, 3) }
        // Row 1 is the delivery date. A 10:07 delivery three days ahead is expected to come out
        // with minute 15, and the pickup moves to exactly four hours later, 14:15.
        pick(page, 1, later, 10, 7)
        val form = page as BaseCreateAndUpdateBooking
        assertEquals(15, Calendar.getInstance().apply { time = form.dateDelivery }[Calendar.MINUTE])
        assertEquals(4 * 3_600_000L, form.datePickup.time - form.dateDelivery.time)
    }

    @Test
    fun editingAWalkInBookingSavesItsChangesPriceAndHistory() {
        signIn()
        val page = launch(PageEditBooking::class.java, Intent().putExtra("BookingID", 201))
        // Waits until booking 201 has filled the form; its dealer note is already set, so an empty
        // field means loading has not finished.
        idleUntil { row(page, 20) != null && field(page, 14).text.toString() == "ลูกค้าประจำ" }
        assertEquals("ปรีชา", field(page, 16).text.toString())
        field(page, 14).setText("ลูกค้า VIP")
        field(page, 17).setText("สุขสันต์")
        // The server turns the new price down: the form stays open, says why and can send again.
        val payment = backend.list("payments").first { it.getInt("id") == 601 }.put("booking_id", 0)
        // Payment 601 now points at booking 0, so the server refuses the save. The form is
        // expected to stay open, show a toast and draw row 20 again.
        save(page, finishes = false)
        // Checking text_view_title in row 20 makes sure the form has been redrawn and can be saved
        // again.
        idleUntil { ShadowToast.getTextOfLatestToast() != null && row(page, 20)?.findViewById<View>(R.id.text_view_title) != null }
        assertFalse(page.isFinishing)
        // Pointing payment 601 back at booking 201 lets the second save succeed.
        payment.put("booking_id", 201)
        save(page)

        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        val booking = booking(201)
        assertEquals("ลูกค้า VIP", booking.getString("dealer_note"))
        assertEquals("สุขสันต์", booking.getJSONObject("metadata").getJSONObject("customer").getString("last_name"))
        val versions = booking.getJSONArray("booking_versions")
        // Four versions are expected, the newest of them recording the dealer_note change.
        assertEquals(4, versions.length())
        assertTrue(versions.getJSONObject(3).getJSONObject("object_changes").has("dealer_note"))
        // The payment snapshot may be updated after the page has finished, so it is awaited rather
        // than read at once.
        idleUntil { backend.list("payments").first { it.getInt("id") == 601 }.getString("current_snapshot") == "overridden_snapshot" }
    }

    @Test
    fun anOnlineBookingKeepsAllButItsRemark() {
        signIn()
        val page = launch(PageEditBooking::class.java, Intent().putExtra("BookingID", 101))
        idleUntil { row(page, 20) != null }
        // Booking 101 is an online booking: its customer name field is locked, while the dealer
        // note stays editable.
        assertFalse(field(page, 16).isEnabled)
        val pricing = texts(page.findViewById<ListView>(R.id.listView)).joinToString("|")
        // Pricing rows in order: a total of 2800, code SAVE200 taking off 200, and 2600 charged to
        // the customer.
        assertTrue(pricing.contains("ราคารวม|2800|ใช้โค้ดส่วนลด|SAVE200|-200|ยอดที่เรียกเก็บจากลูกค้า|2600"))
        field(page, 14).setText("ขอที่นั่งเด็ก")
        save(page)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals("ขอที่นั่งเด็ก", booking(101).getString("dealer_note"))
        // The locked first name is sent back unchanged.
        assertEquals("ณัฐ", booking(101).getJSONObject("metadata").getJSONObject("customer").getString("first_name"))
    }

    @Test
    fun aNewPickupDateKeepsTheBookedCarWhenItIsFree() {
        signIn()
        val page = launch(PageEditBooking::class.java, Intent().putExtra("BookingID", 201))
        idleUntil { row(page, 20) != null }
        val form = page as BaseCreateAndUpdateBooking
        // One day after the current pickup, at the same clock time.
        val pickup = Calendar.getInstance().apply { time = form.datePickup; add(Calendar.DATE, 1) }
        // The answer of the check whether the booked car is free comes late, as on a slow network.
        val slowCheck: (ResponseTransformer) -> ResponseTransformer = { next ->
            { request, response -> if (request.url.path.endsWith("check_car_for_update_date")) Thread.sleep(500); next(request, response) }
        }
        // FuelManager.instance is shared by the app and by every later test, so the same lambda
        // reference is removed in finally.
        FuelManager.instance.addResponseInterceptor(slowCheck)
        try {
            pick(page, 2, pickup, pickup[Calendar.HOUR_OF_DAY], pickup[Calendar.MINUTE])
            // Waits for both the search to end and the check to report the booked car free, even
            // though the check's reply arrives 500 ms late.
            idleUntil { !form.isCallingAPISearchCar && form.isCarCanUpdate }
        } finally {
            FuelManager.instance.removeResponseInterceptor(slowCheck)
        }
        // Car 1 stays selected, and the rental grows to 3 days.
        assertEquals(1, form.carSelected!!.car.id)
        assertEquals(3, form.totalDays)
    }
}
