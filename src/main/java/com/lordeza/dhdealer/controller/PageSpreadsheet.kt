/*
 * Shows a month grid of a branch's cars and their bookings: one row per car, one 25dp column per
 * day, and each booking drawn as a coloured button whose offset and width map 1dp to an hour. Data
 * arrives through callAPI, then callAPIDealerCarAndBooking, then apiResponseWith, which replaces
 * carsAndBookings, clears the three view containers and redraws them through refreshPage. The
 * month on screen is held in currentMonthNumber and currentYear, which the next and previous
 * buttons change before reloadAPI runs. Most date helpers share one mutable calendar field and
 * leave it set to what they last wrote, so the order of their calls decides which month and year
 * later helpers read.
 */
package com.lordeza.dhdealer.controller

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lordeza.dhdealer.AppPreferences
import com.lordeza.dhdealer.Endpoint
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.BookingState
import com.lordeza.dhdealer.enums.FirebaseEvent
import com.lordeza.dhdealer.extension.log
import com.lordeza.dhdealer.extension.newDisplayShortMonth
import com.lordeza.dhdealer.extension.year
import com.lordeza.dhdealer.model.BookingMini
import com.lordeza.dhdealer.model.Branch
import com.lordeza.dhdealer.model.CarAndBookings
import com.lordeza.dhdealer.model.Singleton
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.json.responseJson
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import com.github.kittinunf.result.Result
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.core.FuelError

/**
 * Keeps the displayed month, the fetched rows and the pending request in mutable fields that
 * lifecycle callbacks, click listeners and the request callback all read and replace.
 */
class PageSpreadsheet : AppCompatActivity() {

    /**
     * The request still waiting for a reply, if any; a new fetch cancels it first, and a
     * successful reply sets it back to null.
     */
    private var request: CancellableRequest? = null
    private val firebase by lazy { FirebaseAnalytics.getInstance(this) }
    /**
     * Extra keys read by PageDetails; the second one carries a list of BookingMini.
     */
    private val intentExtraBookingID = "BookingID"
    private val intentExtraBookingNotificationsID = "BookingNotificationsID"
    /**
     * Shared by the month, day and weekend helpers; each of them overwrites some of its fields, so
     * its state depends on the last helper called.
     */
    private val calendar = GregorianCalendar()
    /**
     * Must be declared after calendar: getCurrentMonthNumber reads calendar.time while fields are
     * being initialised, giving the month of creation time as 1 to 12.
     */
    private var currentMonthNumber = getCurrentMonthNumber()
    private var currentYear = getCurrentYear()
    /**
     * Rows behind the table; the converter appends to it and resetData replaces it with a new
     * empty list.
     */
    private var carsAndBookings: MutableList<CarAndBookings> = mutableListOf()
    /**
     * Read once when the activity is built; an id of 0 means no branch filter is sent.
     */
    private var selectedBranch: Branch = Singleton.currentBranch

    /**
     * The views are looked up on first use, so none of these may be touched before setContentView
     * in onCreate.
     */
    private val textViewCurrentMonth: TextView by lazy { findViewById<TextView>(R.id.textview_current_month) }
    private val buttonNextMonth: Button by lazy { findViewById<Button>(R.id.button_next_month) }
    private val buttonPreviousMonth: Button by lazy { findViewById<Button>(R.id.button_previous_month) }
    private val buttonCreateBooking: FloatingActionButton by lazy { findViewById<FloatingActionButton>(R.id.floating_action_button_create_booking) }
    private val horizontalScrollViewHeader: HorizontalScrollView by lazy { findViewById<HorizontalScrollView>(R.id.horizontal_scroll_view_header) }
    private val horizontalScrollViewBody: HorizontalScrollView by lazy { findViewById<HorizontalScrollView>(R.id.horizontalScrollView) }

    override fun onResume() {
        super.onResume()
        // On first launch onResume follows onCreate, so this reload cancels the request onCreate
        // just sent; when returning from another page, it fetches the same month again so new
        // bookings appear.
        showLayout(false)
        reloadAPI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page_spreadsheet)
        setupActionBar()
        // The first draw has no cars yet, so only the date header is built until the reply
        // arrives.
        loading(true)
        refreshPage()
        setupListener()
        callAPI()
        // Runs after every layout pass of the body, including those caused by views added in
        // refreshPage, so the header is scrolled back to today each time.
        findViewById<ScrollView>(R.id.scrollViewCarBookings).viewTreeObserver.addOnGlobalLayoutListener {
            autoScrollToTodayDate()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Treats the toolbar up arrow as the back button.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    // Private
    private fun setupActionBar() {
        supportActionBar?.title = "ตารางรถ"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
    private fun loadingPageCreateBooking() {
        // Logs the analytics event before the booking form opens; returning from it triggers
        // onResume, which reloads the table.
        firebase.log(FirebaseEvent.OpenCreateBooking, null)
        val intent = Intent(this, PageCreateBooking::class.java)
        startActivity(intent)
    }
    /**
     * Opened by a tap on a booking button; shows the id, customer and both times, and a missing
     * customer leaves the name empty.
     */
    private fun showAlertDialog(booking: BookingMini) {
        val bookingID = "หมายเลขการจอง: ${booking.getId()}"
        val displayBooking = "เวลาส่งรถ: ${booking.bookingBegin.newDisplayShortMonth()}"
        val returnBooking = "เวลารับรถ: ${booking.bookingEnd.newDisplayShortMonth()}"
        val customer = "ชื่อผู้จอง: ${booking.customer?.fullName() ?: ""}"
        val builder = AlertDialog.Builder(this)
        builder.setMessage("${bookingID}\n\n${customer}\n\n${displayBooking}\n${returnBooking}\n")
        builder.setNegativeButton("ปิด") { _: DialogInterface, _: Int -> }
        builder.setPositiveButton("ดูรายละเอียด") { _: DialogInterface, _: Int ->
            firebase.log(FirebaseEvent.SelectBookingOnTablePage, null)
            // An empty list is passed so PageDetails receives the notifications extra even though
            // no notification ids apply here.
            val list = mutableListOf<BookingMini>()
            val nextPageIntent = Intent(this, PageDetails::class.java)
            nextPageIntent.putExtra(intentExtraBookingID, booking.getId())
            nextPageIntent.putExtra(intentExtraBookingNotificationsID, list as Serializable)
            intent.putExtra(intentExtraBookingNotificationsID, list as Serializable)
            startActivity(nextPageIntent)
        }
        val dialog = builder.create()
        dialog.show()
    }
    /**
     * Toggles only the loading panel; showLayout separately toggles the table body.
     */
    private fun loading(show: Boolean) {
        val loadingPanel = findViewById<RelativeLayout>(R.id.loadingPanel)
        when(show) {
            true -> loadingPanel.visibility = View.VISIBLE
            false -> loadingPanel.visibility = View.GONE
        }
    }
    private fun callAPI() {
        // The date sent always names the first day of a month; see currentDateWithFormatForCallAPI
        // for how the month part is read.
        val parameters = mutableListOf(
            "date" to currentDateWithFormatForCallAPI()
        )
        if (selectedBranch.id != 0) {
            parameters.add("branches" to selectedBranch.id.toString())
        }
        callAPIDealerCarAndBooking(parameters)
    }
    /**
     * The generate functions only add views, so these three containers must be emptied before each
     * redraw to avoid duplicate rows.
     */
    private fun resetLayout() {
        val linearLayoutCarRow = findViewById<LinearLayout>(R.id.linear_layout_car_title)
        val linearLayoutDataRow = findViewById<LinearLayout>(R.id.layout_month)
        val headMonthLayout = findViewById<LinearLayout>(R.id.header_month_date)
        linearLayoutDataRow.removeAllViews()
        linearLayoutCarRow.removeAllViews()
        headMonthLayout.removeAllViews()
    }
    private fun showLayout(show: Boolean) {
        val visibility: Int = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
        val relativeLayoutCarBooking = findViewById<RelativeLayout>(R.id.relative_layout_month_body)
        relativeLayoutCarBooking.visibility = visibility
    }
    private fun resetData() {
        carsAndBookings = mutableListOf()
    }
    /**
     * Draws from carsAndBookings as it stands; with an empty list this gives the date header and
     * no car rows. setupRowDate is the last step to set calendar's month, leaving it on
     * currentMonthNumber for callAPI.
     */
    private fun refreshPage() {
        setupText()
        generateColumnCars()
        generateRowDate()
        autoScrollToTodayDate()
    }
    /**
     * Clears the old rows and redraws the empty grid for the new month before fetching, so stale
     * bookings are not shown under the new month title.
     */
    private fun reloadAPI() {
        loading(true)
        resetData()
        refreshPage()
        callAPI()
    }

    // Setup Element
    private fun setupText() {
        textViewCurrentMonth.text = monthAndYear(currentMonthNumber, currentYear)
        // monthName accepts 0 and 13: the lenient calendar turns month index -1 into December of
        // the year before and 12 into January of the year after, so the buttons still show the
        // right name at the ends of the year.
        buttonPreviousMonth.text = monthName(currentMonthNumber - 1)
        buttonNextMonth.text = monthName(currentMonthNumber + 1)
    }
    private fun setupListener() {
        buttonNextMonth.setOnClickListener {
            showLayout(false)
            // Wraps December to January of the next year; the previous button does the reverse, so
            // currentMonthNumber always stays within 1 to 12.
            if (currentMonthNumber == 12) {
                currentMonthNumber = 1
                currentYear++
            } else {
                currentMonthNumber += 1
            }
            reloadAPI()
        }
        buttonPreviousMonth.setOnClickListener {
            showLayout(false)
            if (currentMonthNumber == 1) {
                currentMonthNumber = 12
                currentYear -= 1
            } else {
                currentMonthNumber -= 1
            }
            reloadAPI()
        }
        buttonCreateBooking.setOnClickListener {
            loadingPageCreateBooking()
        }
        // The header and body scroll views mirror each other so the date numbers stay above their
        // columns.
        horizontalScrollViewHeader.setOnScrollChangeListener { _: View?, x: Int, y: Int, _: Int, _: Int -> horizontalScrollViewBody.scrollTo(x, y) }
        horizontalScrollViewBody.setOnScrollChangeListener { _: View?, x: Int, y: Int, _: Int, _: Int -> horizontalScrollViewHeader.scrollTo(x, y) }
    }

    // Date
    private fun today(): Date {
        val calendar = Calendar.getInstance()
        return calendar.time
    }
    /**
     * The month comes from the shared calendar, not from currentMonthNumber, so this is correct
     * only after refreshPage has run setupRowDate, which sets that calendar to the displayed
     * month. parseInt drops the leading zero, so March is sent as 3, not 03.
     */
    private fun currentDateWithFormatForCallAPI(): String {
        val month: String = formatter("MM").format(calendar.time)
        val monthFormatted = Integer.parseInt(month)
        return "$currentYear-$monthFormatted-01+00:00:00"
    }
    private fun getCurrentMonthNumber(): Int {
        val currentMonth = formatter("M").format(calendar.time)
        return Integer.parseInt(currentMonth)
    }
    /**
     * Uses a fresh Calendar, so the year is that of creation time.
     */
    private fun getCurrentYear(): Int {
        val calendar = Calendar.getInstance()
        return Integer.parseInt(year(calendar))
    }
    private fun monthAndYear(monthNumber: Int, year: Int): String {
        // Day 1 is set first so that moving from, say, the 31st to a shorter month does not roll
        // over into the next one under lenient handling.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, monthNumberForSetCalendar(monthNumber))
        return formatter("MMMM YYYY").format(calendar.time)
    }
    /**
     * Builds midnight of the given day on the shared calendar, leaving it on that day, month and
     * year for later helpers.
     */
    private fun createDate(day: Int, month: Int, year: Int): Date {
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.MONTH, monthNumberForSetCalendar(month))
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return calendar.time
    }
    private fun monthName(month: Int): String {
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.MONTH, monthNumberForSetCalendar(month))
        return formatter("MMMM").format(calendar.time)
    }
    /**
     * Always formats with the Thai locale, so month names come out in Thai.
     */
    private fun formatter(format: String): SimpleDateFormat {
        return SimpleDateFormat(format, Locale("th"))
    }
    /**
     * Leaves the shared calendar on the first of the given month, which isWeekend and isToday rely
     * on.
     */
    private fun numberOfDays(month: Int, year: Int): Int {
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, monthNumberForSetCalendar(month))
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }
    /**
     * Only the day is set here. Month and year are whatever the previous caller left, so
     * setupRowDate calls numberOfDays first.
     */
    private fun isWeekend(day: Int): Boolean {
        // Only the day is changed; see the note above for where month and year come from.
        calendar.set(Calendar.DAY_OF_MONTH, day)
        val saturday = (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
        val sunday = (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
        return saturday || sunday
    }
    /**
     * Like isWeekend, only the day is set here, so the month and year compared are those last left
     * in the shared calendar.
     */
    private fun isToday(day: Int): Boolean {
        calendar.set(Calendar.DAY_OF_MONTH, day)
        val equalDay = (Calendar.getInstance()[Calendar.DAY_OF_MONTH] == calendar[Calendar.DAY_OF_MONTH])
        val equalMonth = (Calendar.getInstance()[Calendar.MONTH] == calendar[Calendar.MONTH])
        val equalYear = (Calendar.getInstance()[Calendar.YEAR] == calendar[Calendar.YEAR])
        return equalDay && equalMonth && equalYear
    }
    /**
     * getHour, getDay and getMonth each read a fresh Calendar, so they never disturb the shared
     * calendar; getMonth gives 1 to 12 to match currentMonthNumber.
     */
    private fun getHour(date: Date): Int {
        val updateCalendar = setupCalendar(date)
        val hour = formatter("H").format(updateCalendar.time)
        return Integer.parseInt(hour)
    }
    private fun getDay(date: Date): Int {
        val updateCalendar = setupCalendar(date)
        val day = formatter("d").format(updateCalendar.time)
        return Integer.parseInt(day)
    }
    private fun getMonth(date: Date): Int {
        val updateCalendar = setupCalendar(date)
        val month = formatter("M").format(updateCalendar.time)
        return Integer.parseInt(month)
    }
    private fun setupCalendar(date: Date): Calendar {
        val updateCalendar = Calendar.getInstance()
        updateCalendar.time = date
        return updateCalendar
    }
    private fun autoScrollToTodayDate() {
        // Scrolls the header; the scroll listener then moves the body to the same offset.
        val scrollView = findViewById<HorizontalScrollView>(R.id.horizontal_scroll_view_header)
        scrollView.scrollTo(0, 0)
        // Today is only scrolled to when the displayed month and year are the current ones; other
        // months start at their first day.
        if (getMonth(today()) == currentMonthNumber && !isNotThisYear(today())) {
            // This leaves two days visible before today. On the 10th it scrolls to (10 - 3) * 25 =
            // 175dp. HorizontalScrollView clamps the negative offsets produced on the 1st and 2nd.
            val scrollSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((getDay(today()) - 3) * 25).toFloat(), resources.displayMetrics)
            scrollView.scrollTo(scrollSize.toInt(), 0)
        } else {
            scrollView.scrollTo(0, 0)
        }
    }
    /**
     * Converts the page's 1-based month to Calendar's 0-based field.
     */
    private fun monthNumberForSetCalendar(month: Int): Int {
        return month - 1
    }

    // Setup Booking Button
    private fun setupButtonBooking(booking: BookingMini): Button {
        val pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        return Button(this).apply {
            layoutParams = relativeLayoutBookingsButtonParams(booking)
            setTextAppearance(R.style.TextAppearance_AppCompat_Caption)
            setTextColor(Color.WHITE)
            setPadding(pixels, pixels, pixels, pixels)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // Kind picks the colour, but a pending booking overrides it with black text on the
            // pending colour.
            when(booking.kind) {
                BookingKind.WalkIn -> setBackgroundResource(R.color.walkIn)
                BookingKind.Online -> setBackgroundResource(R.color.bookingOnline)
            }
            if (booking.currentState == BookingState.Pending) {
                setTextColor(Color.BLACK)
                setBackgroundResource(R.color.pending)
            }
            // Only online bookings show their id; walk-in bookings are coloured bars with no text.
            if (booking.kind == BookingKind.Online) {
                text = booking.getId().toString()
            }
            setOnClickListener { actionButton(booking) }
        }
    }
    private fun actionButton(booking: BookingMini) {
        showAlertDialog(booking)
    }
    /**
     * One day is 25dp (24dp cell plus 1dp margin), so marginStart and width are both in 1dp per
     * hour on that grid.
     */
    private fun relativeLayoutBookingsButtonParams(booking: BookingMini): RelativeLayout.LayoutParams {
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toInt()
        val width = calculateBookingWidth(booking)
        val marginStart = calculateMarginStart(booking)
        return RelativeLayout.LayoutParams(width, height).apply {
            this.marginStart = marginStart
        }
    }
    /**
     * Compares against the displayed year, not the year of today.
     */
    private fun isNotThisYear(date: Date): Boolean {
        return date.year() != currentYear
    }
    private fun calculateBookingWidth(booking: BookingMini): Int {
        val bookingBegin = booking.bookingBegin
        val bookingEnd = booking.bookingEnd
        val beginMonth = getMonth(bookingBegin)
        val endMonth = getMonth(bookingEnd)
        val width = when {

            // Begins this month, ends after this month
            beginMonth == currentMonthNumber && (endMonth != currentMonthNumber || isNotThisYear(bookingEnd)) ->  {
                val day = getDay(bookingBegin)
                val daysLeft = (numberOfDays(currentMonthNumber, currentYear) - day)
                val pixels = (daysLeft * 25) + (24 - getHour(bookingBegin))
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels.toFloat(), resources.displayMetrics)
            }

            // Begin at previous month
            beginMonth != currentMonthNumber && endMonth == currentMonthNumber -> {
                val beginPreviousMonth = createDate(1, currentMonthNumber, currentYear)
                val diff = bookingEnd.time - beginPreviousMonth.time
                val totalHours = (diff / 1000) / 60 / 60
                val totalDays = totalHours / 24
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (totalHours + totalDays).toFloat(), resources.displayMetrics)
            }

            // Covers the whole current month
            beginMonth != currentMonthNumber && (endMonth != currentMonthNumber || isNotThisYear(bookingEnd)) -> {
                val totalDays = numberOfDays(currentMonthNumber, currentYear)
                val beginPreviousMonth = createDate(1, currentMonthNumber, currentYear)
                val beginNextMonth = createDate(totalDays, currentMonthNumber, currentYear)
                val diff = beginNextMonth.time - beginPreviousMonth.time
                val totalHours = (diff / 1000) / 60 / 60
                val totalExtraHours = totalHours / 24 + 24
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (totalHours + totalExtraHours).toFloat(), resources.displayMetrics)
            }

            else -> {
                // Both ends fall in this month, so the width is 1dp per hour plus 1dp for the
                // margin of each day boundary crossed: from the 3rd at 10:00 to the 5th at 10:00 is
                // 48 + 2 = 50dp. Integer division drops partial hours.
                val diff = bookingEnd.time - bookingBegin.time
                val totalHours = (diff / 1000) / 60 / 60
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (totalHours + getDay(bookingEnd) - getDay(bookingBegin)).toFloat(), resources.displayMetrics)
            }
        }
        return width.toInt()
    }
    private fun calculateMarginStart(booking: BookingMini): Int {
        val bookingBegin = booking.bookingBegin
        // A booking starting in an earlier month begins at 0; otherwise it starts at day offset
        // plus hour, so the 3rd at 10:00 gives 2 × 25 + 10 = 60dp.
        val marginStart = if (getMonth(bookingBegin) == currentMonthNumber) {
            val pixels = ((getDay(bookingBegin) - 1) * 25) + (getHour(bookingBegin))
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels.toFloat(), resources.displayMetrics)
        } else {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics)
        }
        return marginStart.toInt()
    }
    private fun generateColumnCars() {
        // Car titles are added in list order, and generateRowDate adds date rows in the same
        // order, which keeps each title next to its bookings.
        for (i in carsAndBookings.indices) {
            setupColumnCar(carsAndBookings[i])
        }
    }
    /**
     * Each title row is 25dp tall with a 1dp bottom margin, matching the 26dp pitch of the date
     * rows.
     */
    private fun setupColumnCar(carAndBookings: CarAndBookings?) {
        val linearLayoutCarRow = findViewById<LinearLayout>(R.id.linear_layout_car_title)
        val relativeLayoutCarRow = relativeLayoutCarRow()
        val imageViewID = ImageView.generateViewId()
        val licensePlate = carAndBookings?.car?.licensePlateWithModelAndYear() ?: ""
        // A row with no car data shows as a walk-in car.
        val carStatus: BookingKind = carAndBookings?.car?.availableFor ?: BookingKind.WalkIn
        val imageViewCarStatus = imageViewCarStatus(imageViewID, carStatus)
        val textViewCar = textViewCar(licensePlate, imageViewID)
        linearLayoutCarRow.addView(relativeLayoutCarRow)
        relativeLayoutCarRow.addView(textViewCar)
        // An empty plate, that is no car data, gets no status dot.
        if (licensePlate != "") {
            relativeLayoutCarRow.addView(imageViewCarStatus)
        }
    }
    private fun relativeLayoutCarRow(): RelativeLayout {
        return RelativeLayout(this).apply {
            layoutParams = relativeLayoutCarRowParams()
        }
    }
    private fun relativeLayoutCarRowParams(): RelativeLayout.LayoutParams {
        val pixelsMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()
        return RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            marginEnd = pixelsMargin
            bottomMargin = pixelsMargin
        }
    }
    private fun textViewCar(title: String, imageViewID: Int): TextView {
        val pixelsPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt()
        return TextView(this).apply {
            layoutParams = textViewCarParams(imageViewID)
            setBackgroundResource(R.color.white)
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL
            ellipsize = TextUtils.TruncateAt.END
            setPadding(pixelsPadding, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            setTextColor(resources.getColor(R.color.pageSpreadSheetCarTitle, null))
            text = title
        }
    }
    private fun textViewCarParams(imageViewID: Int): RelativeLayout.LayoutParams {
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toInt()
        return RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, height).apply {
            addRule(RelativeLayout.ALIGN_PARENT_START)
            // Keeps the title text clear of the status dot at the right edge.
            addRule(RelativeLayout.START_OF, imageViewID)
        }
    }
    private fun imageViewCarStatus(imageViewID: Int, carStatus: BookingKind): ImageView {
        val pixelsPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        return ImageView(this).apply {
            id = imageViewID
            setBackgroundResource(R.color.white)
            setPadding(pixelsPadding, pixelsPadding, pixelsPadding, pixelsPadding)
            layoutParams = imageViewCarStatusParams()
            // Green marks a car available for online booking, black one for walk-in only.
            when(carStatus) {
                BookingKind.Online -> setImageResource(R.drawable.circle_green)
                BookingKind.WalkIn -> setImageResource(R.drawable.circle_black)
            }
        }
    }
    private fun imageViewCarStatusParams(): RelativeLayout.LayoutParams {
        val carStatusSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toInt()
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toInt()
        return RelativeLayout.LayoutParams(
            carStatusSize,
            height
        ).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_END)
        }
    }
    private fun generateRowDate() {
        // The first call puts the numbered cells in the header, but still adds its empty row
        // container to the body before the car rows.
        setupRowDate(true, null)
        for (i in carsAndBookings.indices) {
            setupRowDate(false, carsAndBookings[i].bookings)
        }
    }
    private fun setupRowDate(showDateNumber: Boolean, bookings: List<BookingMini>?) {
        val linearLayoutDataRow = findViewById<LinearLayout>(R.id.layout_month)
        val headMonthLayout = findViewById<LinearLayout>(R.id.header_month_date)
        val relativeLayoutDateRow = relativeLayoutDateRow()
        val linearLayoutDateRow = linearLayoutDataRow()
        // Called before any cell is built, so isWeekend and isToday see the displayed month and
        // year in the shared calendar.
        val totalDays = numberOfDays(currentMonthNumber, currentYear)
        linearLayoutDataRow.addView(relativeLayoutDateRow)
        relativeLayoutDateRow.addView(linearLayoutDateRow)
        // The cells go in the header for the numbered row, otherwise into this row's linear layout
        // under the booking buttons.
        for (i in 1..totalDays) {
            if (showDateNumber) {
                headMonthLayout.addView(textViewDate(i, showDateNumber), textViewDateParams())
            } else {
                linearLayoutDateRow.addView(textViewDate(i, showDateNumber), textViewDateParams())
            }
        }
        // Buttons are added after the cells, so they are drawn above them in the RelativeLayout.
        if (bookings != null) {
            for (i in bookings.indices) {
                relativeLayoutDateRow.addView(setupButtonBooking(bookings[i]))
            }
        }
    }
    private fun relativeLayoutDateRow(): RelativeLayout {
        return RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }
    private fun linearLayoutDataRow(): LinearLayout {
        return LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setBackgroundResource(R.color.table)
            orientation = LinearLayout.HORIZONTAL
        }
    }
    private fun textViewDate(day: Int, showDateNumber: Boolean): TextView {
        return TextView(this).apply {
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.color.white)
            // Body cells carry only colour; the number appears once in the header.
            text = if (showDateNumber) { day.toString() } else { "" }
            if (isWeekend(day)) {
                setBackgroundResource(R.color.weekend)
            }
            // Checked after the weekend test, so today's colour wins on a weekend.
            if (isToday(day)) {
                setBackgroundResource(R.color.today)
            }
        }
    }
    private fun textViewDateParams(): LinearLayout.LayoutParams {
        val pixelsMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toInt()
        // 24dp wide plus 1dp end margin gives the 25dp day pitch that the booking width and offset
        // maths assume.
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        return LinearLayout.LayoutParams(
            width,
            height
        ).apply {
            marginEnd = pixelsMargin
            bottomMargin = pixelsMargin
        }
    }
    private fun callAPIDealerCarAndBooking(parameters: List<Pair<String, String>>) {
        // Sets the base path and session header on the shared FuelManager before each call, so the
        // current token is used.
        FuelManager.instance.basePath = Endpoint.url()
        FuelManager.instance.baseHeaders = mapOf("Authorization" to AppPreferences.employee.sessionToken)
        // Only the latest month's request is kept; a rapid month change cancels the older one.
        request?.cancel()
        request = Fuel.get("/api/v2/car_search_by_branches", parameters).responseJson { _: Request, _: Response, result: Result<FuelJson, FuelError> ->
            apiResponseWith(result)
        }
    }
    private fun apiResponseWith(result: Result<FuelJson, FuelError>) {
        // A failure, such as a FuelError thrown by result.get() or a missing "data" key, hides the
        // loading panel and shows its message, while request is not cleared.
        try {
            val mainObject = result.get().obj()
            val data = mainObject.getJSONObject("data")
            // Conversion appends to carsAndBookings, so resetData runs first: a reply to a request
            // cancelled too late would otherwise repeat the rows. resetLayout is needed because the
            // generate functions only add views.
            resetData()
            convertJSONDataToClassCarAndBooking(data)
            resetLayout()
            refreshPage()
            showLayout(true)
            loading(false)
            request = null
        } catch (exception: Exception) {
            // A request cancelled for a newer month fails with an InterruptedException, and the
            // newer reply draws the table.
            if (exception.cause !is InterruptedException) {
                // Other errors end loading and show the message, while the table body stays hidden
                // from the earlier showLayout(false).
                loading(false)
                Toast.makeText(this, exception.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
    private fun convertJSONDataToClassCarAndBooking(jsonData: JSONObject) {
        // Each car object is turned into a CarAndBookings and added to the list; a failure here is
        // caught in apiResponseWith.
        val cars = jsonData.getJSONArray("cars")
        for (i in 0 until cars.length()) {
            val carObject = cars.getJSONObject(i)
            val carAndBookings = CarAndBookings(carObject)
            carsAndBookings.add(carAndBookings)
        }
        if (carsAndBookings.size > 1) {
            // Rows are ordered by licence plate, so the table order does not depend on the order
            // the server sends them in.
            carsAndBookings.sortBy { carAndBookings -> carAndBookings.car.licensePlate }
        }
    }

}
