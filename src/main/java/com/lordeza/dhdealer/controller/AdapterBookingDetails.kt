/*
 * Builds every row of a booking details list from one Booking, choosing a layout for each entry of
 * the items list and filling it from the booking's fields, current snapshot, transitions and
 * versions. getView sends each position to a createRow function. Price, history and snapshot rows
 * are assembled in code from nested LinearLayouts and TextViews sized in dp and sp. Accept, reject
 * and cancel buttons only pass a BookingUpdateToState to the supplied listener. The copy row
 * builds a Thai plain-text summary in copyDescription and puts it on the clipboard, and clipboard
 * copies and phone calls are logged to Firebase Analytics.
 */
package com.lordeza.dhdealer.controller

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.BookingObjectChangedType
import com.lordeza.dhdealer.enums.BookingState
import com.lordeza.dhdealer.enums.BookingUpdateToState
import com.lordeza.dhdealer.enums.DetailsPageSnapshot
import com.lordeza.dhdealer.enums.FirebaseEvent
import com.lordeza.dhdealer.enums.ItemsBookingDetails
import com.lordeza.dhdealer.enums.ItemsBookingDetails.*
import com.lordeza.dhdealer.extension.convertToDateTypeShort
import com.lordeza.dhdealer.extension.convertToStringWithComma
import com.lordeza.dhdealer.extension.displayTime
import com.lordeza.dhdealer.extension.log
import com.lordeza.dhdealer.extension.newDisplay
import com.lordeza.dhdealer.extension.newDisplayShortMonth
import com.lordeza.dhdealer.extension.newDisplayShortMonthWithoutTime
import com.lordeza.dhdealer.extension.newDisplayWithoutTime
import com.lordeza.dhdealer.helper.HelperPermission
import com.lordeza.dhdealer.model.Booking
import com.lordeza.dhdealer.model.BookingTransition
import com.lordeza.dhdealer.model.BookingUserHistory
import com.lordeza.dhdealer.model.Car
import com.lordeza.dhdealer.model.Singleton
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

import java.util.Date

/**
 * Adapter over a fixed list of row kinds: items decides which rows appear and in what order, and
 * booking supplies all the data. showBookingVersion tells the transition row whether version rows
 * are already expanded, and actionButtonListener receives the state change chosen in an action
 * row.
 */
class AdapterBookingDetails(
    private val context: Activity,
    private val items: ArrayList<ItemsBookingDetails>,
    private val booking: Booking,
    private val showBookingVersion: Boolean,
    private val actionButtonListener: InterfaceActionButton,
) : BaseAdapter() {

    /**
     * Analytics instance shared by the clipboard copy and the phone call button to log their
     * events.
     */
    private val firebase = FirebaseAnalytics.getInstance(context)

    /**
     * Row ids are plain positions, so an id does not stay with a row when the items list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returns the ItemsBookingDetails value for the row, not a view or booking data.
     */
    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getCount(): Int {
        // The adapter keeps a reference to the caller's list rather than a copy, so the count
        // follows changes made to that list once the list view is refreshed.
        return items.count()
    }

    /**
     * Each call inflates or builds a fresh row and ignores convertView, so every row is bound
     * again from booking whenever the list asks for it. The when is an expression over the enum
     * and must stay exhaustive: a new ItemsBookingDetails value needs its own branch here before
     * the code compiles.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item: ItemsBookingDetails = items[position]
        return when (item) {
            Loading -> {
                createRowLoading(parent)
            }
            Header -> {
                createHeader(parent)
            }
            Transition -> {
                createRowTransition(parent)
            }
            Version -> {
                // Version rows also need the position, because it selects which booking version
                // they show.
                createRowVersion(parent, position)
            }
            DropDownClose -> {
                createRowDropDownClose(parent)
            }
            CustomerInfo -> {
                createRowCustomerInfo(parent)
            }
            CustomerHistory -> {
                createRowCustomerHistory(parent)
            }
            CarDetails -> {
                createRowCarDetails(parent)
            }
            Snapshot -> {
                createRowSnapshot(parent)
            }
            Copy -> {
                createRowCopy(parent)
            }
            ActionCancel -> {
                createRowCancel(parent)
            }
            ActionAcceptReject -> {
                createRowAcceptReject(parent)
            }
            Empty -> {
                createRowEmpty(parent)
            }
        }
    }

    /**
     * Logs the CopyBooking event first, then replaces the primary clip with the text under the
     * label Copied Text. Any earlier clipboard content is overwritten.
     */
    private fun setClipboard(context: Context, text: String) {
        firebase.log(FirebaseEvent.CopyBooking, null)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Builds the multi-line Thai text for the copy row in a fixed order: header, rental days and
     * prices, totals, discounts, deposit, customer and footer. Values come from booking and its
     * current snapshot, and the counts below fall back to zero when the snapshot is null.
     */
    private fun copyDescription(): String {
        val snapshot = booking.currentSnapshot
        // Grace hours decide how extra time is billed. From 1 to 4 hours they appear as hours plus
        // a separate hourly charge line, and 5 or more count as one extra rental day.
        val gracePeriodCount = snapshot?.gracePeriodCount ?: 0
        val bookingPeriodCount = snapshot?.dates?.count() ?: 0
        // Distinct daily prices in ascending order. How many there are selects the multi-tier,
        // single-tier or no-date layout below. Example: prices 1200, 1000, 1000 give [1000, 1200].
        val setKeyInt = snapshot?.dates?.groupBy { it.price.valueInt }?.keys?.sortedBy { it }
        // Online bookings get the Lordeza number label, and every other kind gets the Thai label.
        val txtBookingNumberLabel: String = if (booking.kind == BookingKind.Online) {
            "Lordeza no: "
        } else {
            "หมายเลขการจอง: "
        }
        // Example: 3 dates with 6 grace hours give 4 days. 3 dates with 2 grace hours stay at 3,
        // and the hours are added to the text below.
        val partBookingPeriodCount: Int = if (gracePeriodCount > 4) {
            bookingPeriodCount + 1
        } else {
            bookingPeriodCount
        }
        // The dealership name is read from shared Singleton state at the moment of copying.
        val dealershipName = Singleton.dealershipName
        val txtBookingNumber = "${txtBookingNumberLabel}${booking.id}"
        val txtState = "สถานะ ${booking.currentState.th}"
        val txtCar = "รถ: ${booking.car.modelAndYearWithLicensePlate()}"
        val txtBookingBegin = "วันรับรถ ${booking.bookingBegin.newDisplayShortMonth()}"
        val txtBookingEnd = "วันคืนรถ ${booking.bookingEnd.newDisplayShortMonth()}"
        val txtLocationBegin = "สถานที่รับรถ: ${booking.locationTH}"
        val txtLocationEnd = "สถานที่คืนรถ: ${booking.locationTH}"
        val txtDeliveryPrice = "ค่ารับรถ ${snapshot?.deliveryPrice?.value} บาท"
        val txtPickupPrice = "ค่าส่งรถ ${snapshot?.pickupPrice?.value} บาท"
        // With zero days, meaning no dates and at most 4 grace hours, only the bare label is kept
        // and the daily price block is skipped later.
        var txtRentalDays = if (partBookingPeriodCount > 0) {
            "รวมวันเช่า $partBookingPeriodCount วัน "
        } else {
            "รวมวันเช่า "
        }
        // Example: 3 dates and 2 grace hours produce the day count 3 followed by 2 hours in the
        // same line.
        if (gracePeriodCount in 1..4) {
            txtRentalDays += "$gracePeriodCount ชั่วโมง"
        }
        // Hourly charge line. It is appended further down only when the grace hours are between 1
        // and 4.
        val txtGracePeriod = "ค่าล่วงเวลา ${snapshot?.gracePeriodPricePerHour.convertToStringWithComma()} x ${snapshot?.gracePeriodCount} ชั่วโมง"
        // Grace period needs no extra day line when billed by the hour or already counted with a matching daily price
        var isGraceDayCounted = (snapshot?.gracePeriodCount ?: 0) < 5
        // With several price tiers, each line counts the dates at that price. The tier equal to
        // gracePeriodPrice gets one more day. Example: dates at 1000, 1000, 1200 with grace price
        // 1200 gives "1000 x 2 วัน" and "1200 x 2 วัน".
        var txtDailyPrices = if (setKeyInt?.count() ?: 0 > 1) {
            // Tier lines are joined with newlines. isGraceDayCounted is set as a side effect
            // inside the lambda when a tier matches the grace price, so the check after this block
            // sees the result.
            val txtList: String? = setKeyInt?.joinToString("\n") {
                // The !! depends on setKeyInt being non-null here, which happens only when
                // snapshot is non-null.
                val datesForKey = snapshot!!.dates.filter { date -> date.price.valueInt == it }
                val countForKey = datesForKey.count()
                val priceForGrace = snapshot.gracePeriodPrice.valueInt == it
                if (priceForGrace) isGraceDayCounted = true
                val countNow = if (priceForGrace) countForKey + 1 else countForKey
                "$it x $countNow วัน"
            }
            "ค่าเช่าวันละ \n$txtList\n"
        } else if ((setKeyInt?.count() ?: 0) == 1) {
            // Single tier: all dates share one price. Example: three dates at 1000, 6 grace hours
            // and grace price 1000 give one line of 1000 x 4 days, formatted by
            // convertToStringWithComma. With grace price 1200 the count stays at 3 and the grace
            // day gets its own line below.
            val gracePrice = snapshot?.gracePeriodPrice?.valueInt ?: 0
            val dateKey = snapshot?.dates?.first()?.price?.valueInt ?: 0
            val countDate = snapshot?.dates?.count() ?: 0
            if (gracePrice == dateKey) isGraceDayCounted = true
            val countNow = if (gracePrice == dateKey) countDate + 1 else countDate
            // When a separate grace day line will follow, the label ends with a newline so that
            // the price lines start below it.
            val txtPrefix = if (isGraceDayCounted) "ค่าเช่าวันละ " else "ค่าเช่าวันละ \n"
            "$txtPrefix${dateKey.convertToStringWithComma()} x $countNow วัน\n"
        } else {
            "ค่าเช่าวันละ "
        }
        // Reached only with 5 or more grace hours and no price tier equal to the grace price. The
        // grace day is then listed once at the grace price. Example: tiers 1000 and 1100 with
        // grace price 1200 add a line of 1200 x 1 day, formatted by convertToStringWithComma.
        if (!isGraceDayCounted) {
            val lastItemGracePrice = snapshot?.gracePeriodPrice?.valueInt ?: 0
            val gracePeriodPriceDecimal = lastItemGracePrice.convertToStringWithComma()
            val txtGraceDay = "$gracePeriodPriceDecimal x 1 วัน"
            txtDailyPrices = "$txtDailyPrices$txtGraceDay\n"
        }
        val txtGrandTotalPrice = "รวม ${snapshot?.grandTotalPriceWithoutCoupon?.convertToStringWithComma()} บาท"
        val txtCoupon = "ส่วนลดคูปอง (${booking.couponCode}) ${booking.couponDiscount.convertToStringWithComma()} บาท"
        val txtPromotion = "ส่วนลด ${booking.commerce?.discountPrice?.valueInt.convertToStringWithComma()} บาท"
        val txtCustomerPay = "ยอดที่เรียกเก็บจากลูกค้า ${snapshot?.grandTotalPrice?.value} บาท"
        val txtDeposit = "ค่าประกันความเสียหาย ${snapshot?.depositPrice?.value} บาท"
        val txtDepositNote = "(ได้คืน ณ วันคืนรถ ตามเงื่อนไขในสัญญาเช่า)"
        val txtCustomerName = "คุณ ${booking.customerFullName}"
        val txtCustomerPhoneNumber = "เบอร์โทร ${booking.customerPhoneNumber}"
        // Line endings used between entries: staticTxtLine ends an entry and leaves a blank spacer
        // line, while staticTxtSpace only ends the entry.
        val staticTxtLine: String = " \n \n"
        val staticTxtSpace: String = " \n"
        var description = ""
        // Head
        if (booking.kind == BookingKind.WalkIn) {
            // Walk-in bookings open with the dealership name taken from Singleton.
            description += "$dealershipName$staticTxtSpace"
        }
        description += "$txtBookingNumber$staticTxtSpace"
        description += "$txtState$staticTxtLine"
        description += "$txtCar$staticTxtLine"
        description += txtBookingBegin + staticTxtSpace
        description += "$txtBookingEnd$staticTxtLine"
        description += "$txtLocationBegin$staticTxtSpace"
        description += "$txtLocationEnd$staticTxtLine"
        // Car detail
        description += "$txtRentalDays$staticTxtSpace"
        // Daily prices are listed only when at least one day is counted.
        if (partBookingPeriodCount > 0) {
            description += txtDailyPrices
        }
        // From 1 to 4 grace hours the hourly charge line is added. Otherwise a bare newline keeps
        // the spacing.
        description += if (gracePeriodCount in 1..4) {
            "$txtGracePeriod$staticTxtLine"
        } else {
            "\n"
        }
        description += "$txtDeliveryPrice$staticTxtSpace"
        description += "$txtPickupPrice$staticTxtLine"
        description += "$txtGrandTotalPrice$staticTxtSpace"
        // Summary
        if (booking.isUseCoupon) {
            // The coupon and the promotion each add their own discount line, followed by the
            // amount charged to the customer. The total before discounts is listed just above
            // both.
            description += "$txtCoupon$staticTxtLine"
            description += "$txtCustomerPay$staticTxtSpace"
        }
        if (booking.hasDiscount) {
            description += "$txtPromotion$staticTxtLine"
            description += "$txtCustomerPay$staticTxtSpace"
        }
        description += "$txtDeposit$staticTxtSpace"
        description += "$txtDepositNote$staticTxtLine"
        // Customer
        description += "พื้นที่ใช้รถ:$staticTxtLine"
        description += "$txtCustomerName$staticTxtSpace"
        description += txtCustomerPhoneNumber
        // Footer
        if (booking.kind == BookingKind.WalkIn) {
            // Walk-in bookings also end with the Power by Lordeza footer.
            description += "\n \n Power by Lordeza"
        }
        // Pending bookings end with a Thai request to check the details.
        if (booking.currentState == BookingState.Pending) {
            description += "\n \n *รบกวนตรวจสอบข้อมูลให้ถูกต้อง"
        }
        return description
    }

    /**
     * The placeholder rows (loading here, drop-down close and empty below) inflate their layout
     * and bind no data.
     */
    private fun createRowLoading(parent: ViewGroup): View = LayoutInflater.from(context).inflate(
        R.layout.booking_details_loading,
        parent,
        false,
    )

    /**
     * Header row: car title with plate, booking id, and the current state text in that state's own
     * colour.
     */
    private fun createHeader(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_header,
            parent,
            false,
        )
        val textViewTitle = view.findViewById<TextView>(R.id.textViewTitle)
        val textViewReservation = view.findViewById<TextView>(R.id.text_view_reservation)
        val textViewCurrentState = view.findViewById<TextView>(R.id.text_view_current_state)
        textViewTitle.text = booking.car.modelAndYearWithLicensePlate()
        textViewReservation.text = "การจอง: ${booking.id}"
        textViewCurrentState.text = booking.currentState.th
        textViewCurrentState.setTextColor(booking.currentState.color)
        return view
    }

    /**
     * Shows only the latest transition. last() throws NoSuchElementException on an empty list, so
     * this row belongs in items only when the booking has at least one transition.
     */
    private fun createRowTransition(parent: ViewGroup): View {
        val transition = booking.bookingTransitions.last()
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_transition,
            parent,
            false,
        )
        val relativeLayoutMain = view.findViewById<RelativeLayout>(R.id.relative_layout_main)
        val textViewStaticDate = view.findViewById<TextView>(R.id.text_view_static_date)
        val textViewStaticName = view.findViewById<TextView>(R.id.text_view_static_name)
        val textViewState = view.findViewById<TextView>(R.id.text_view_booking_state)
        val textViewDate = view.findViewById<TextView>(R.id.text_view_date)
        val textViewWhoChange = view.findViewById<TextView>(R.id.text_view_who_change_transition)
        val imageView = view.findViewById<ImageView>(R.id.image)
        val textViewViewMore = view.findViewById<TextView>(R.id.text_view_view_more)
        // The background and static label colours follow the target state of that transition.
        relativeLayoutMain.setBackgroundColor(transition.toState.color)
        textViewStaticDate.setTextColor(transition.toState.colorText)
        textViewStaticName.setTextColor(transition.toState.colorText)
        textViewState.text = transition.toState.th
        textViewWhoChange.text = actorFullName(transition)
        textViewDate.text = transition.createdAt.newDisplay()
        // The view-more hint appears only when versions exist and are not already shown. INVISIBLE
        // keeps its space, so the row height does not change.
        textViewViewMore.visibility = if (hasBookingVersion() && !showBookingVersion) View.VISIBLE else View.INVISIBLE
        // Picasso loads the actor avatar asynchronously and shows the profile placeholder until
        // the image is set.
        Picasso
            .get()
            .load(transition.actor?.avatar)
            .placeholder(R.drawable.placeholder_image_profile)
            .into(imageView)
        return view
    }

    /**
     * Uses the actor's full name. When that name is empty and the transition leads to Pending, the
     * booking's customer name is shown instead, and any other empty name stays empty.
     */
    private fun actorFullName(bookingTransition: BookingTransition): String? {
        val actorName = bookingTransition.actor?.fullName ?: ""
        return if (actorName == "" && bookingTransition.toState == BookingState.Pending) {
            booking.customerFullName
        } else {
            actorName
        }
    }

    /**
     * Converts the list position into an index in bookingVersions by subtracting the position of
     * the first Version item. All Version rows must therefore be contiguous and in the same order
     * as bookingVersions. Example: with items Header, Transition, Version, Version, position 3
     * reads bookingVersions[1].
     */
    private fun createRowVersion(parent: ViewGroup, position: Int): View {
        val versionListPosition = position - items.indexOf(Version)
        val bookingVersion = booking.bookingVersions[versionListPosition]
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_version,
            parent,
            false,
        )
        val textViewDate = view.findViewById<TextView>(R.id.text_view_date)
        val textViewName = view.findViewById<TextView>(R.id.text_view_name)
        val textViewTitle = view.findViewById<TextView>(R.id.textViewTitle)
        val textViewEditOld = view.findViewById<TextView>(R.id.text_view_edit_old)
        val textViewEditNew = view.findViewById<TextView>(R.id.text_view_edit_new)
        val viewLine = view.findViewById<View>(R.id.view_line)
        val bookingVersionLast = booking.bookingVersions.last()
        textViewDate.text = bookingVersion.createdAt.newDisplay()
        textViewName.text = bookingVersion.whodunnitUser?.email
        // Only the first object change of a version is shown. objectChanges must not be empty,
        // because first() throws otherwise.
        textViewTitle.text = "เปลี่ยนแปลง ${bookingVersion.objectChanges.first().objectType.th}"
        // Old and new values are cast according to objectType. Car changes show model, year and
        // plate, begin and end changes show dates through newDisplay, and anything else uses
        // toString. A cast throws if the value does not have the type that objectType implies.
        if (bookingVersion.objectChanges.first().objectType == BookingObjectChangedType.Car) {
            val objectChangedOld: Car = bookingVersion.objectChanges.first().oldValue as Car
            val objectChangedNew: Car = bookingVersion.objectChanges.first().newValue as Car
            textViewEditOld.text = objectChangedOld.modelAndYearWithLicensePlate()
            textViewEditNew.text = objectChangedNew.modelAndYearWithLicensePlate()
        } else if (bookingVersion.objectChanges.first().objectType == BookingObjectChangedType.BookingBegin ||
            bookingVersion.objectChanges.first().objectType == BookingObjectChangedType.BookingEnd
        ) {
            val objectChangedOld: Date = bookingVersion.objectChanges.first().oldValue as Date
            val objectChangedNew: Date = bookingVersion.objectChanges.first().newValue as Date
            textViewEditOld.text = objectChangedOld.newDisplay()
            textViewEditNew.text = objectChangedNew.newDisplay()
        } else {
            textViewEditOld.text = bookingVersion.objectChanges.first().oldValue.toString()
            textViewEditNew.text = bookingVersion.objectChanges.first().newValue.toString()
        }
        // The divider under a version is hidden for the last one, which is matched by id rather
        // than by position.
        viewLine.visibility = if (bookingVersion.id == bookingVersionLast.id) View.INVISIBLE else View.VISIBLE
        return view
    }

    private fun createRowDropDownClose(parent: ViewGroup): View = LayoutInflater.from(context).inflate(
        R.layout.booking_details_drop_down_close,
        parent,
        false,
    )

    /**
     * Customer info row: creation time, name, phone, customer note, dealer note (empty when null),
     * avatar and a call button.
     */
    private fun createRowCustomerInfo(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_customer_info,
            parent,
            false,
        )
        val textViewDate = view.findViewById<TextView>(R.id.text_view_date)
        val textViewCustomerName = view.findViewById<TextView>(R.id.text_view_customer_name)
        val textViewPhoneNumber = view.findViewById<TextView>(R.id.text_view_phone_number)
        val circleImageView = view.findViewById<ImageView>(R.id.circle_image_view)
        val textViewNote = view.findViewById<TextView>(R.id.text_view_note)
        val textViewDealerNote = view.findViewById<TextView>(R.id.text_view_dealer_note)
        val buttonCall = view.findViewById<Button>(R.id.button_call)
        textViewDate.text = booking.createdAt.newDisplay()
        textViewCustomerName.text = booking.customerFullName
        textViewPhoneNumber.text = booking.customerPhoneNumber
        textViewNote.text = booking.note
        textViewDealerNote.text = booking.dealerNote ?: ""
        // Without CALL_PHONE permission, a tap only requests it with request code 1, which the
        // hosting activity receives in its permission result callback. Placing the call then needs
        // another tap. With permission, the call is logged and HelperPermission shows a
        // confirmation dialog.
        buttonCall.setOnClickListener {
            if (!HelperPermission().isDealerAllowCallPhonePermission(context)) {
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    1,
                )
            } else {
                firebase.log(FirebaseEvent.PhoneCall, null)
                HelperPermission().alertDialogConfirmCallPhone(context, booking.customerPhoneNumber)
            }
        }
        Picasso
            .get()
            .load(booking.user?.avatar?.thumb)
            .placeholder(R.drawable.placeholder_image_profile)
            .into(circleImageView)
        return view
    }

    /**
     * History row: both counts get a Thai times suffix, then one card is added for each past
     * booking.
     */
    private fun createRowCustomerHistory(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_customer_history,
            parent,
            false,
        )
        val textViewUseWithLordeza = view.findViewById<TextView>(R.id.text_view_use_with_lordeza)
        val textViewUseWithDealer = view.findViewById<TextView>(R.id.text_view_use_with_dealer)
        val layout = view.findViewById<LinearLayout>(R.id.linear_layout_bookings_history)
        textViewUseWithLordeza.text = "${booking.userHistory} ครั้ง"
        textViewUseWithDealer.text = "${booking.userUseWithDealer} ครั้ง"
        // Reads bookingsHistory at indexes 0 through userHistory minus 1, so that list must hold
        // at least userHistory entries. Nothing is added when user is null or userHistory is zero.
        for (index in 0 until booking.userHistory) {
            booking.user?.let {
                layout.addView(linearLayoutBookingHistory(it.bookingsHistory[index]))
            }
        }
        return view
    }

    /**
     * Car row: begin and end split into date and time texts, the Thai location name or empty text,
     * and the front car image with a car placeholder.
     */
    private fun createRowCarDetails(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_car_details,
            parent,
            false,
        )
        val imageViewCar = view.findViewById<ImageView>(R.id.image_view_car)
        val textViewDeliveryDate = view.findViewById<TextView>(R.id.text_view_delivery_date)
        val textViewPickupDate = view.findViewById<TextView>(R.id.text_view_pickup_date)
        val textViewDeliveryTime = view.findViewById<TextView>(R.id.text_view_delivery_time)
        val textViewPickupTime = view.findViewById<TextView>(R.id.text_view_pickup_time)
        val textViewLocation = view.findViewById<TextView>(R.id.text_view_location)

        textViewDeliveryDate.text = booking.bookingBegin.newDisplayWithoutTime()
        textViewPickupDate.text = booking.bookingEnd.newDisplayWithoutTime()
        textViewDeliveryTime.text = booking.bookingBegin.displayTime()
        textViewPickupTime.text = booking.bookingEnd.displayTime()
        textViewLocation.text = booking.location?.nameTH ?: ""
        Picasso
            .get()
            .load(booking.car.frontCarImage())
            .placeholder(R.drawable.placeholder_car)
            .into(imageViewCar)
        return view
    }

    /**
     * Builds the price breakdown from the current snapshot with one title and amount line per
     * entry: each date with its price, the grace charge when there are grace hours, delivery and
     * pickup fees, then totals and deposit. A null snapshot leaves the layout empty.
     */
    private fun createRowSnapshot(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_snapshot,
            parent,
            false,
        )
        val layout = view.findViewById<LinearLayout>(R.id.linear_layout_snapshot_main)
        val snapshot = booking.currentSnapshot
        if (snapshot != null) {
            for (s in snapshot.dates) {
                layout.addView(createLinearLayoutSnapshot("วันที่ ${s.date.convertToDateTypeShort().newDisplayShortMonthWithoutTime()}", "${s.price.valueInt.convertToStringWithComma()} บาท"))
            }
            if (snapshot.gracePeriodCount > 0) {
                layout.addView(createLinearLayoutSnapshot("ระยะเวลาเพิ่มเติม ${snapshot.gracePeriodCount} ชั่วโมง", "${snapshot.gracePeriodPrice.valueInt.convertToStringWithComma()} บาท"))
            }
            layout.addView(createLinearLayoutSnapshot("ค่าส่งรถ", "${snapshot.deliveryPrice.valueInt.convertToStringWithComma()} บาท"))
            layout.addView(createLinearLayoutSnapshot("ค่ารับรถ", "${snapshot.pickupPrice.valueInt.convertToStringWithComma()} บาท"))
            // The coupon takes precedence: when a booking has both a coupon and a promotion
            // discount, only the coupon line is shown. Either case adds the total before discount
            // above the discount line.
            if (booking.isUseCoupon) {
                layout.addView(createLinearLayoutSnapshot("ราคารวม", "${snapshot.grandTotalPriceWithoutCoupon.convertToStringWithComma()} บาท"))
                layout.addView(createLinearLayoutSnapshot("ส่วนลด (${booking.couponCode})", "- ${booking.couponDiscount.convertToStringWithComma()} บาท", DetailsPageSnapshot.Discount))
            } else if (booking.hasDiscount) {
                layout.addView(createLinearLayoutSnapshot("ราคารวม", "${snapshot.grandTotalPriceWithoutCoupon.convertToStringWithComma()} บาท"))
                layout.addView(createLinearLayoutSnapshot("ส่วนลด", "- ${booking.commerce?.discountPrice?.valueInt.convertToStringWithComma()} บาท", DetailsPageSnapshot.Discount))
            }
            // The amount charged to the customer uses the Summary style, which has a larger size
            // and its own colour.
            layout.addView(createLinearLayoutSnapshot("ยอดที่เก็บจากลูกค้า", "${snapshot.grandTotalPrice.valueInt.convertToStringWithComma()} บาท", DetailsPageSnapshot.Summary))
            layout.addView(createLinearLayoutSnapshot("ค่ามัดจำ", "${snapshot.depositPrice.valueInt.convertToStringWithComma()} บาท"))
        }
        return view
    }

    /**
     * Copy row: on tap, the button text changes to a copied message for 1000 ms and then reverts,
     * and the summary from copyDescription goes to the clipboard.
     */
    private fun createRowCopy(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_copy_description,
            parent,
            false,
        )
        val buttonCopy = view.findViewById<Button>(R.id.button_copy)
        buttonCopy.setOnClickListener {
            buttonCopy.text = "คัดลอกแล้ว"
            // Handler() with no argument binds to the looper of the calling thread. Click
            // listeners run on the main thread, so the text reset also runs there. The reset is
            // posted before the copy, and both start from the same tap.
            Handler().postDelayed({
                buttonCopy.text = "คัดลอกรายละเอียด"
            }, 1000)
            setClipboard(context, copyDescription())
        }
        return view
    }

    /**
     * The action rows change no state themselves. They only pass the chosen BookingUpdateToState
     * to actionButtonListener.
     */
    private fun createRowCancel(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_action_cancel,
            parent,
            false,
        )
        val buttonCancel = view.findViewById<Button>(R.id.button_cancel)
        buttonCancel.setOnClickListener {
            actionButtonListener.onActionButtonClick(BookingUpdateToState.Cancel)
        }
        return view
    }

    private fun createRowAcceptReject(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.booking_details_action_accept_reject,
            parent,
            false,
        )
        val buttonAccept = view.findViewById<Button>(R.id.button_accept)
        val buttonReject = view.findViewById<Button>(R.id.button_reject)
        buttonAccept.setOnClickListener {
            actionButtonListener.onActionButtonClick(BookingUpdateToState.Accept)
        }
        buttonReject.setOnClickListener {
            actionButtonListener.onActionButtonClick(BookingUpdateToState.Reject)
        }
        return view
    }

    private fun createRowEmpty(parent: ViewGroup): View = LayoutInflater.from(context).inflate(
        R.layout.booking_details_empty_cell,
        parent,
        false,
    )

    /**
     * One past booking as a card with the customer history background: 8 dp padding on every side
     * and 8 dp below, with a top row and a date row stacked vertically.
     */
    private fun linearLayoutBookingHistory(bookingUserHistory: BookingUserHistory): LinearLayout? {
        val resources = context.resources
        // dp values are converted to pixels using the screen density, and toInt truncates the
        // result. Example: at density 2.75, 8 dp becomes 22 px.
        val padding8 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            resources.displayMetrics,
        ).toInt()
        val marginBottom = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            resources.displayMetrics,
        ).toInt()
        val layout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = marginBottom
            }
            setPadding(padding8, padding8, padding8, padding8)
            setBackgroundResource(R.drawable.relative_layout_customer_history)
            orientation = LinearLayout.VERTICAL
        }
        layout.addView(linearLayoutTop(bookingUserHistory))
        layout.addView(linearLayoutBottom(bookingUserHistory))
        return layout
    }

    /**
     * Top row of a history card: the car brand, model and year take the left half and the location
     * name takes the right half. A null location leaves the right text empty.
     */
    private fun linearLayoutTop(bookingUserHistory: BookingUserHistory): LinearLayout? {
        val layout: LinearLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            orientation = LinearLayout.HORIZONTAL
        }
        layout.addView(textViewTop(true, bookingUserHistory.car.brandModelAndYear()))
        layout.addView(textViewTop(false, bookingUserHistory.location?.nameTH))
        return layout
    }

    /**
     * The bottom row holds only the date range text.
     */
    private fun linearLayoutBottom(bookingUserHistory: BookingUserHistory): LinearLayout? {
        val layout: LinearLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        layout.addView(textViewBottom(bookingUserHistory))
        return layout
    }

    /**
     * Width 0 with weight 1 gives each of the two texts half the row. The flag only chooses start
     * or end alignment, and the text uses 12 sp in the sub colour.
     */
    private fun textViewTop(isCarDetails: Boolean, text: String?): TextView? = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            weight = 1f
        }
        gravity = if (isCarDetails) Gravity.START else Gravity.END
        setText(text)
        setTextSize(this)
        setTextColorSub(this)
    }

    /**
     * Date range of the past booking in short-month form, placed 8 dp below the top row at 12 sp
     * in the sub text colour.
     */
    private fun textViewBottom(bookingUserHistory: BookingUserHistory): TextView? {
        val marginTop = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            context.resources.displayMetrics,
        ).toInt()
        val beginDate = bookingUserHistory.bookingBegin.newDisplayShortMonth()
        val endDate = bookingUserHistory.bookingEnd.newDisplayShortMonth()
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = marginTop
            }
            text = "$beginDate - $endDate"
            setTextSize(this)
            setTextColorSub(this)
        }
    }

    /**
     * One snapshot line: a title and amount row followed by a 1 dp divider, with a 4 dp top margin
     * and 24 dp side margins. type defaults to Default and changes only text size and colour.
     */
    private fun createLinearLayoutSnapshot(
        title: String,
        price: String,
        type: DetailsPageSnapshot = DetailsPageSnapshot.Default,
    ): LinearLayout? {
        val resources = context.resources
        // Example: at density 2.625, 4 dp is 10.5 px and toInt truncates it to 10 px.
        val marginTop = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            resources.displayMetrics,
        ).toInt()
        val marginStart = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            24f,
            resources.displayMetrics,
        ).toInt()
        val marginEnd = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            24f,
            resources.displayMetrics,
        ).toInt()
        val layout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = marginTop
                setMarginStart(marginStart)
                setMarginEnd(marginEnd)
            }
            orientation = LinearLayout.VERTICAL
        }
        layout.addView(createLinearLayoutInfo(title, price, type))
        layout.addView(createViewLine())
        return layout
    }

    /**
     * Horizontal row with the title at the start and the amount at the end, both styled according
     * to type.
     */
    private fun createLinearLayoutInfo(
        title: String,
        price: String,
        type: DetailsPageSnapshot,
    ): LinearLayout? = LinearLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        orientation = LinearLayout.HORIZONTAL
    }.apply {
        addView(createTextView(true, title, type))
        addView(createTextView(false, price, type))
    }

    /**
     * Default is 14 sp in the main colour, Discount is 14 sp in the state_rejected colour, and
     * Summary is 20 sp in the summary colour. Weight 1 with width 0 splits the row evenly between
     * the title and the amount.
     */
    private fun createTextView(
        isTitle: Boolean,
        text: String,
        type: DetailsPageSnapshot,
    ): TextView? = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            weight = 1f
        }
        gravity = if (isTitle) Gravity.START else Gravity.END
        setText(text)
        when (type) {
            DetailsPageSnapshot.Default -> {
                setTextSizeMedium(this)
                setTextColorMain(this)
            }
            DetailsPageSnapshot.Discount -> {
                setTextSizeMedium(this)
                setTextColorRed(this)
            }
            DetailsPageSnapshot.Summary -> {
                setTextSizeBig(this)
                setTextColorSummary(this)
            }
        }
    }

    /**
     * Full-width 1 dp divider placed 4 dp below the row, coloured with
     * pageBookingDetailsTextViewBackground.
     */
    private fun createViewLine(): View? {
        val marginTop = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            context.resources.displayMetrics,
        ).toInt()
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            context.resources.displayMetrics,
        ).toInt()
        return View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height,
            ).apply {
                topMargin = marginTop
            }
            setBackgroundResource(R.color.pageBookingDetailsTextViewBackground)
        }
    }

    /**
     * Text sizes are given in sp, so they follow the user's font scale setting.
     */
    private fun setTextSize(textView: TextView) = textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    private fun setTextSizeMedium(textView: TextView) = textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    private fun setTextSizeBig(textView: TextView) = textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
    /**
     * getColor with a null theme resolves the colour resource without applying theme attributes.
     */
    private fun setTextColorSub(textView: TextView) = textView.setTextColor(context.resources.getColor(R.color.pageBookingDetailsTextSub, null))
    private fun setTextColorMain(textView: TextView) = textView.setTextColor(context.resources.getColor(R.color.pageBookingDetailsTextMain, null))
    private fun setTextColorSummary(textView: TextView) = textView.setTextColor(
        context.resources.getColor(
            R.color.pageBookingDetailsTextSummary,
            null,
        ),
    )
    private fun setTextColorRed(textView: TextView) = textView.setTextColor(context.resources.getColor(R.color.state_rejected, null))

    /**
     * True when the booking has at least one version. It decides whether the transition row can
     * show the view-more hint.
     */
    private fun hasBookingVersion() = booking.bookingVersions.count() > 0
}
