/*
 * Builds the rows of a booking create-or-edit form shown in a ListView, choosing a layout for each
 * entry of items and filling it from the booking values. The adapter keeps no booking data of its
 * own. Every property below reads and writes through to the context when it is a
 * BaseCreateAndUpdateBooking; otherwise reads give 0, "", the current date or WalkIn, and writes
 * are dropped. Text watchers push user edits back through those properties and recompute dependent
 * prices. The isEditing flags, set by focus listeners, let a pricing watcher act only while its
 * field has focus. When any pricing field loses focus, every registered pricing row is redrawn
 * from the stored values.
 */
package com.lordeza.dhdealer.controller

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.BookingInfo
import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.ItemsBookingCreateAndUpdate
import com.lordeza.dhdealer.extension.convertToEditable
import com.lordeza.dhdealer.extension.convertToInt
import com.lordeza.dhdealer.extension.newDisplayShortMonth
import com.lordeza.dhdealer.helper.HelperDate
import com.lordeza.dhdealer.model.CarAndPricing

import java.util.Date

/**
 * The order of items is the order of the rows, and each item must map to a branch of getView.
 * carSelected is read only to label the selected-car row; a null car gives an empty label.
 */
class AdapterBookingCreateAndUpdate(
    private val context: Context,
    private val items: ArrayList<ItemsBookingCreateAndUpdate>,
    private val carSelected: CarAndPricing?
) : BaseAdapter() {

    /**
     * Each of these properties has no backing field, so every read and write goes to the context
     * on the spot. Two reads in a row can differ if the context changed in between.
     */
    private var dateDelivery: Date
        get() = setupGetPropertyDate(BookingInfo.DateDelivery)
        set(value) {
            setupSetPropertyDate(BookingInfo.DateDelivery, value)
        }
    private var datePickup: Date
        get() = setupGetPropertyDate(BookingInfo.DatePickup)
        set(value) {
            setupSetPropertyDate(BookingInfo.DatePickup, value)
        }
    /**
     * Price and count values are whole numbers, so every derived price below uses Int arithmetic
     * and truncates.
     */
    private var pricePerDay: Int
        get() = setupGetPropertyPrice(BookingInfo.PricePerDay)
        set(value) {
            setupSetPropertyPrice(BookingInfo.PricePerDay, value)
        }
    private var totalDays: Int
        get() = setupGetPropertyPrice(BookingInfo.TotalDays)
        set(value) {
            setupSetPropertyPrice(BookingInfo.TotalDays, value)
        }
    private var totalPriceForDays: Int
        get() = setupGetPropertyPrice(BookingInfo.TotalPriceForDays)
        set(value) {
            setupSetPropertyPrice(BookingInfo.TotalPriceForDays, value)
        }
    private var pricePerHour: Int
        get() = setupGetPropertyPrice(BookingInfo.PricePerHour)
        set(value) {
            setupSetPropertyPrice(BookingInfo.PricePerHour, value)
        }
    private var totalHour: Int
        get() = setupGetPropertyPrice(BookingInfo.TotalHour)
        set(value) {
            setupSetPropertyPrice(BookingInfo.TotalHour, value)
        }
    private var totalPriceForHour: Int
        get() = setupGetPropertyPrice(BookingInfo.TotalPriceForHour)
        set(value) {
            setupSetPropertyPrice(BookingInfo.TotalPriceForHour, value)
        }
    private var deliveryPrice: Int
        get() = setupGetPropertyPrice(BookingInfo.DeliveryPrice)
        set(value) {
            setupSetPropertyPrice(BookingInfo.DeliveryPrice, value)
        }
    private var pickupPrice: Int
        get() = setupGetPropertyPrice(BookingInfo.PickupPrice)
        set(value) {
            setupSetPropertyPrice(BookingInfo.PickupPrice, value)
        }
    private var depositPrice: Int
        get() = setupGetPropertyPrice(BookingInfo.DepositPrice)
        set(value) {
            setupSetPropertyPrice(BookingInfo.DepositPrice, value)
        }
    /**
     * couponDiscount and couponCode have no setter, and setupSetPropertyPrice has no
     * CouponDiscount branch. The adapter only displays the coupon and never changes it.
     */
    private val couponDiscount: Int
        get() = setupGetPropertyPrice(BookingInfo.CouponDiscount)
    private val couponCode: String
        get() = setupGetPropertyString(BookingInfo.CouponCode)
    private var discount: Int
        get() = setupGetPropertyPrice(BookingInfo.Discount)
        set(value) {
            setupSetPropertyPrice(BookingInfo.Discount, value)
        }
    private var grandTotalPrice: Int
        get() = setupGetPropertyPrice(BookingInfo.GrandTotalPrice)
        set(value) {
            setupSetPropertyPrice(BookingInfo.GrandTotalPrice, value)
        }
    private var userFirstName: String
        get() = setupGetPropertyString(BookingInfo.UserFirstName)
        set(value) {
            setupSetPropertyString(BookingInfo.UserFirstName, value)
        }
    private var userLastName: String
        get() = setupGetPropertyString(BookingInfo.UserLastName)
        set(value) {
            setupSetPropertyString(BookingInfo.UserLastName, value)
        }
    private var userPhoneNumber: String
        get() = setupGetPropertyString(BookingInfo.UserPhoneNumber)
        set(value) {
            setupSetPropertyString(BookingInfo.UserPhoneNumber, value)
        }
    private var userEmail: String
        get() = setupGetPropertyString(BookingInfo.UserEmail)
        set(value) {
            setupSetPropertyString(BookingInfo.UserEmail, value)
        }
    private var note: String
        get() = setupGetPropertyString(BookingInfo.Note)
        set(value) {
            setupSetPropertyString(BookingInfo.Note, value)
        }
    /**
     * Read on every checkDisable call, so the Online check uses the value the context holds at
     * that moment.
     */
    private val bookingKind: BookingKind
        get() = setupGetBookingKind()

    /**
     * These holders are assigned only when their row is first inflated. onFocusListener writes to
     * every one except viewHolderCenterPromoCode, skipping the rows that are not inflated yet.
     */
    private var viewHolderCenterPriceByDay: ViewHolderCalculatePricing? = null
    private var viewHolderCenterPriceByHour: ViewHolderCalculatePricing? = null
    private var viewHolderCenterDeliveryPrice: ViewHolderPricing? = null
    private var viewHolderCenterPickupPrice: ViewHolderPricing? = null
    private var viewHolderCenterGrandTotalPrice: ViewHolderPricing? = null
    private var viewHolderCenterPromoCode: ViewHolderPricing? = null
    private var viewHolderCenterDiscount: ViewHolderPricing? = null
    private var viewHolderCenterDeposit: ViewHolderPricing? = null
    private var viewHolderCenterTotalCustomerPay: ViewHolderPricing? = null

    /**
     * Each flag is true only while its field has focus; onFocusListener sets it. Pricing watchers
     * ignore changes while their flag is false. Text set in code, such as a row being bound or the
     * refresh on focus loss, therefore does not feed back into the stored values.
     */
    private var isEditingPricingPerDay = false
    private var isEditingTotalPriceForDays = false
    private var isEditingDeliveryPrice = false
    private var isEditingPickupPrice = false
    private var isEditingPricingPerHour = false
    private var isEditingTotalPriceForHour = false
    private var isEditingGrandTotalPrice = false
    private var isEditingDiscount = false
    private var isEditingDepositPrice = false

    override fun getCount(): Int {
        return items.count()
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The position doubles as the id, so ids are stable only while items keeps its order.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each item is its own view type, so ListView hands a row it recycles back only to the item
     * that it showed: its text watchers, holder reference and enabled state stay that item's.
     */
    override fun getViewTypeCount(): Int = ItemsBookingCreateAndUpdate.values().size

    /**
     * The ordinal is always in range 0 until the enum size, matching getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int = items[position].ordinal

    /**
     * Only the pricing, remark and customer rows reuse convertView. Headers, dates, buttons,
     * loading, the car row and the not-found card are inflated anew on every call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return when (items[position]) {
            ItemsBookingCreateAndUpdate.HeaderCar -> createLayoutHeader(parent, "ข้อมูลรถ")
            ItemsBookingCreateAndUpdate.SelectDateDelivery -> createLayoutSelectDate(parent, true)
            ItemsBookingCreateAndUpdate.SelectDatePickup -> createLayoutSelectDate(parent, false)
            ItemsBookingCreateAndUpdate.ButtonSelectCar -> createLayoutButtonSelectCar(parent)
            ItemsBookingCreateAndUpdate.Loading -> createLayoutLoading(parent)
            ItemsBookingCreateAndUpdate.CarSelected -> rowCarSelected(parent)
            ItemsBookingCreateAndUpdate.HeaderPricing -> createLayoutHeader(parent, "ข้อมูลราคา")
            ItemsBookingCreateAndUpdate.CalculatePricingByDays ->
                createLayoutPricingCalculator(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.CalculatePricingByDays
                )
            ItemsBookingCreateAndUpdate.CalculatePricingByHours ->
                createLayoutPricingCalculator(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.CalculatePricingByHours
                )
            ItemsBookingCreateAndUpdate.PricingDelivery ->
                createLayoutPricing(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.PricingDelivery
                )
            ItemsBookingCreateAndUpdate.PricingPickup ->
                createLayoutPricing(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.PricingPickup
                )
            ItemsBookingCreateAndUpdate.HeaderSummary -> createLayoutHeader(parent, "รวม")
            ItemsBookingCreateAndUpdate.PricingTotalPrice ->
                createLayoutPricing(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.PricingTotalPrice
                )
            ItemsBookingCreateAndUpdate.PricingPromoCode ->
                createLayoutPricing(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.PricingPromoCode
                )
            ItemsBookingCreateAndUpdate.PricingDiscount ->
                createLayoutPricing(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.PricingDiscount
                )
            ItemsBookingCreateAndUpdate.PricingTotalCustomerPay ->
                createLayoutPricing(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.PricingTotalCustomerPay
                )
            ItemsBookingCreateAndUpdate.PricingDeposit ->
                createLayoutPricing(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.PricingDeposit
                )
            ItemsBookingCreateAndUpdate.Remark ->
                createLayoutRemark(parent, convertView, ItemsBookingCreateAndUpdate.Remark)
            ItemsBookingCreateAndUpdate.HeaderCustomer -> createLayoutHeader(parent, "ข้อมูลลูกค้า")
            ItemsBookingCreateAndUpdate.CustomerFirstName ->
                createLayoutCustomerInfo(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.CustomerFirstName
                )
            ItemsBookingCreateAndUpdate.CustomerLastName ->
                createLayoutCustomerInfo(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.CustomerLastName
                )
            ItemsBookingCreateAndUpdate.CustomerPhoneNumber ->
                createLayoutCustomerInfo(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.CustomerPhoneNumber
                )
            ItemsBookingCreateAndUpdate.CustomerEmail ->
                createLayoutCustomerInfo(
                    parent,
                    convertView,
                    ItemsBookingCreateAndUpdate.CustomerEmail
                )
            ItemsBookingCreateAndUpdate.ButtonAction -> createLayoutButtonAction(parent)
            ItemsBookingCreateAndUpdate.AvailableCarNotFound -> createLayoutDataNotFound(parent)
        }
    }

    /**
     * Falls back to an empty title when there is no selected car or it has no car.
     */
    private fun rowCarSelected(parent: ViewGroup?): View {
        val car = carSelected?.car?.modelAndYearWithLicensePlate() ?: ""
        return createLayoutCarSelected(parent, car)
    }

    // MARK: ** disable function **
    private fun checkDisable(editText: EditText) {
        // Only Online bookings are locked. Nothing here sets isEnabled back to true, so a row that
        // was disabled stays disabled for as long as the view is reused.
        if (bookingKind == BookingKind.Online) {
            editText.isEnabled = false
            editText.setTextColor(Color.GRAY)
        }
    }

    /**
     * A TextView cannot be edited, so only its colour is changed.
     */
    private fun checkDisable(textView: TextView) {
        if (bookingKind == BookingKind.Online) {
            textView.setTextColor(Color.GRAY)
        }
    }

    // MARK: ** create layout  function **

    private fun createLayoutHeader(parent: ViewGroup?, title: String): View {
        val rowHeader = LayoutInflater.from(context)
            .inflate(R.layout.booking_create_and_update_header, parent, false)

        val headerTextView = rowHeader.findViewById<TextView>(R.id.textViewHeader)
        headerTextView.text = title

        return rowHeader
    }

    /**
     * isDelivery picks which stored date, title and icon the row shows. Only the delivery icon
     * gets the online tint colour.
     */
    private fun createLayoutSelectDate(parent: ViewGroup?, isDelivery: Boolean): View {

        val rowSelectDate = LayoutInflater.from(context)
            .inflate(R.layout.booking_create_and_update_select_date, parent, false)

        val title =  rowSelectDate.findViewById<TextView>(R.id.title)
        val textViewDate =  rowSelectDate.findViewById<TextView>(R.id.date)
        val iconLeft =  rowSelectDate.findViewById<ImageView>(R.id.icon_left)

        checkDisable(textViewDate)
        if (isDelivery) {
            // The stored date is replaced with the result of HelperDate().interval each time this
            // row is built, and written back to the context before it is shown. Whatever interval
            // does is applied again every time ListView rebuilds the row.
            dateDelivery = HelperDate().interval(dateDelivery)
            title.text = "วันส่งรถ"
            textViewDate.text = dateDelivery.newDisplayShortMonth()
            iconLeft.setImageResource(R.drawable.ic_car_delivery)
            iconLeft.setColorFilter(ContextCompat.getColor(context, R.color.online))
        } else {
            datePickup = HelperDate().interval(datePickup)
            title.text = "วันคืนรถ"
            textViewDate.text = datePickup.newDisplayShortMonth()
            iconLeft.setImageResource(R.drawable.ic_car_pick_up)
        }

        return rowSelectDate
    }

    private fun createLayoutButtonSelectCar(parent: ViewGroup?): View {

        return LayoutInflater.from(context)
            .inflate(R.layout.booking_create_and_update_button_select_car, parent, false)
    }

    private fun createLayoutLoading(parent: ViewGroup?): View {

        return LayoutInflater.from(context)
            .inflate(R.layout.booking_create_and_update_loading, parent, false)
    }

    private fun createLayoutCarSelected(parent: ViewGroup?, title: String): View {

        val rowCarSelected = LayoutInflater.from(context)
            .inflate(R.layout.booking_create_and_update_car_selected, parent, false)

        val carTitle = rowCarSelected.findViewById<TextView>(R.id.textViewCar)
        carTitle.text = title

        checkDisable(carTitle)

        return rowCarSelected
    }

    /**
     * Serves both the per-day and per-hour rows. Each row has a price field (isTotal false) and a
     * total field (isTotal true) over a read-only count.
     */
    private fun createLayoutPricingCalculator(parent: ViewGroup?, convertView: View?, item: ItemsBookingCreateAndUpdate): View {
        var rowPricingCalculatePricing = convertView
        lateinit var viewHolder: ViewHolderCalculatePricing

        // A recycled row is reused only if it carries this holder type. Anything else is inflated
        // fresh and registered in the matching center field, so onFocusListener can refresh it
        // later.
        if (rowPricingCalculatePricing == null || rowPricingCalculatePricing.tag !is ViewHolderCalculatePricing) {
            rowPricingCalculatePricing =
                LayoutInflater.from(parent?.context).inflate(
                    R.layout.booking_create_and_update_calculate_pricing,
                    parent,
                    false
                )


            when (item) {
                ItemsBookingCreateAndUpdate.CalculatePricingByDays -> {
                    viewHolder = ViewHolderCalculatePricing(rowPricingCalculatePricing)
                    viewHolderCenterPriceByDay = viewHolder
                    rowPricingCalculatePricing.tag = viewHolder
                }
                ItemsBookingCreateAndUpdate.CalculatePricingByHours -> {
                    viewHolder = ViewHolderCalculatePricing(rowPricingCalculatePricing)
                    viewHolderCenterPriceByHour = viewHolder
                    rowPricingCalculatePricing.tag = viewHolder
                }
                else -> {
                    viewHolder = ViewHolderCalculatePricing(rowPricingCalculatePricing)
                    viewHolderCenterPriceByHour = viewHolder
                    rowPricingCalculatePricing.tag = viewHolder
                }
            }
        } else {
            // Reused rows keep the center-field registration made when they were first inflated.
            viewHolder = rowPricingCalculatePricing.tag as ViewHolderCalculatePricing
        }

        val title = viewHolder.title
        val unit = viewHolder.unit
        val numberOfUnit = viewHolder.numberOfUnit
        val total = viewHolder.total
        val price = viewHolder.price

        checkDisable(price)
        checkDisable(total)

        title.text = getTitleBy(item)
        unit.text = getUnit(item)

        // The cursor is moved to the end of each number so typing appends. For example, with
        // pricePerDay 1200 the cursor goes to position 4.
        if (item == ItemsBookingCreateAndUpdate.CalculatePricingByDays) {
            numberOfUnit.text = totalDays.toString()
            price.text = pricePerDay.toString().convertToEditable()
            price.setSelection(pricePerDay.toString().length)
            total.text = totalPriceForDays.toString().convertToEditable()
            total.setSelection(totalPriceForDays.toString().length)
        } else {
            numberOfUnit.text = totalHour.toString()
            price.text = pricePerHour.toString().convertToEditable()
            price.setSelection(pricePerHour.toString().length)
            total.text = totalPriceForHour.toString().convertToEditable()
            total.setSelection(totalPriceForHour.toString().length)
        }
        // Both fields share the same item. The isTotal argument is what tells the watcher and
        // focus listener which value the field edits.
        price.addTextChangedListener(editTextWatcher(price, item, false))
        total.addTextChangedListener(editTextWatcher(total, item, true))
        price.onFocusChangeListener = onFocusListener(item, false)
        total.onFocusChangeListener = onFocusListener(item, true)

        // Never null here: it is either the non-null convertView or the row just inflated.
        return rowPricingCalculatePricing!!
    }

    /**
     * Serves the delivery, pickup, grand total, promo code, discount, customer-pay and deposit
     * rows. All of them use one layout and differ only by item.
     */
    private fun createLayoutPricing(parent: ViewGroup?, convertView: View?, item: ItemsBookingCreateAndUpdate): View {
        var rowPricing: View
        val viewHolder: ViewHolderPricing

        if (convertView == null || convertView.tag !is ViewHolderPricing) {
            rowPricing = LayoutInflater.from(parent?.context).inflate(
                    R.layout.booking_create_and_update_pricing,
                    parent,
                    false
                )

            // Each item stores its holder in its own center field, so onFocusListener can rewrite
            // that row's text from the stored values.
            when (item) {
                ItemsBookingCreateAndUpdate.PricingDelivery -> {
                    viewHolder = ViewHolderPricing(rowPricing)
                    viewHolderCenterDeliveryPrice = viewHolder
                    rowPricing.tag = viewHolder
                }
                ItemsBookingCreateAndUpdate.PricingPickup -> {
                    viewHolder = ViewHolderPricing(rowPricing)
                    viewHolderCenterPickupPrice = viewHolder
                    rowPricing.tag = viewHolder
                }
                ItemsBookingCreateAndUpdate.PricingTotalPrice -> {
                    viewHolder = ViewHolderPricing(rowPricing)
                    viewHolderCenterGrandTotalPrice = viewHolder
                    rowPricing.tag = viewHolder
                }
                ItemsBookingCreateAndUpdate.PricingPromoCode -> {
                    viewHolder = ViewHolderPricing(rowPricing)
                    viewHolderCenterPromoCode = viewHolder
                    rowPricing.tag = viewHolder
                }
                ItemsBookingCreateAndUpdate.PricingDiscount -> {
                    viewHolder = ViewHolderPricing(rowPricing)
                    viewHolderCenterDiscount = viewHolder
                    rowPricing.tag = viewHolder
                }
                ItemsBookingCreateAndUpdate.PricingTotalCustomerPay -> {
                    viewHolder = ViewHolderPricing(rowPricing)
                    viewHolderCenterTotalCustomerPay = viewHolder
                    rowPricing.tag = viewHolder
                }
                else -> {
                    viewHolder = ViewHolderPricing(rowPricing)
                    viewHolderCenterDeposit = viewHolder
                    rowPricing.tag = viewHolder
                }
            }
        } else {
            rowPricing = convertView
            viewHolder = convertView.tag as ViewHolderPricing
        }

        val title = viewHolder.title
        val couponCode = viewHolder.couponCode
        val editTextPricing = viewHolder.pricing

        checkDisable(editTextPricing)

        // The amount the customer pays is always computed in getValueBy and has no watcher branch,
        // so it is locked for every booking kind.
        if (item == ItemsBookingCreateAndUpdate.PricingTotalCustomerPay) {
            editTextPricing.isEnabled = false
            editTextPricing.setTextColor(Color.GRAY)
        }

        title.text = getTitleBy(item)
        // getCouponCode returns text only for the promo row; every other row gets an empty label.
        couponCode.text = getCouponCode(item)
        editTextPricing.text = getValueBy(item).convertToEditable()
        // Text is set before the selection so text.length is the new length and the cursor lands
        // at the end.
        editTextPricing.apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setSelection(text.length)
        }
        editTextPricing.addTextChangedListener(editTextWatcher(editTextPricing, item, false))
        // For PricingPromoCode and PricingTotalCustomerPay the listener returns at once, so their
        // focus sets no flag and triggers no refresh.
        editTextPricing.onFocusChangeListener = onFocusListener(item, false)
        return rowPricing
    }

    /**
     * The remark row has no focus listener. Its watcher is not gated, so every change, including
     * the text set below, is written to note.
     */
    private fun createLayoutRemark(parent: ViewGroup?, convertView: View?, item: ItemsBookingCreateAndUpdate): View {
        var rowRemark: View
        val viewHolder: ViewHolderRemark

        if (convertView == null || convertView.tag !is ViewHolderRemark) {
            rowRemark = LayoutInflater.from(parent?.context).inflate(
                R.layout.booking_create_and_update_remark,
                parent,
                false
            )

            viewHolder = ViewHolderRemark(rowRemark)
            rowRemark.tag = viewHolder
        } else {
            rowRemark = convertView
            viewHolder = convertView.tag as ViewHolderRemark
        }

        val title = viewHolder.title
        val editTextRemark = viewHolder.remark

        title.text = getTitleBy(item)
        editTextRemark.hint = getPlaceHolderBy(item)
        // Setting the text fires the watcher, which writes the same value back to note and
        // recomputes the hint.
        editTextRemark.text = getValueBy(item).convertToEditable()
        editTextRemark.setSelection(editTextRemark.text.length)
        editTextRemark.addTextChangedListener(editTextWatcher(editTextRemark, item, false))

        return rowRemark
    }

    /**
     * Serves first name, last name, phone and email. Like the remark row, these watchers are not
     * gated by focus and write on every change.
     */
    private fun createLayoutCustomerInfo(parent: ViewGroup?, convertView: View?, item: ItemsBookingCreateAndUpdate): View {

        var rowCustomerInfo: View
        val viewHolder: ViewHolderCustomerInfo

        if (convertView == null || convertView.tag !is ViewHolderCustomerInfo) {

            rowCustomerInfo = LayoutInflater.from(parent?.context).inflate(
                    R.layout.booking_create_and_update_customer_info,
                    parent,
                    false
                )

            viewHolder = ViewHolderCustomerInfo(rowCustomerInfo)
            rowCustomerInfo.tag = viewHolder
        } else {
            rowCustomerInfo = convertView
            viewHolder = convertView.tag as ViewHolderCustomerInfo
        }

        val title = viewHolder.title
        val editTextCustomerInfo = viewHolder.info

        checkDisable(editTextCustomerInfo)

        title.text = getTitleBy(item)
        editTextCustomerInfo.hint = getPlaceHolderBy(item)
        // The hint is empty whenever the stored value is not, so it shows only when the field is
        // blank.
        editTextCustomerInfo.text = getValueBy(item).convertToEditable()

        // The keyboard type follows the field: phone digits for the phone row, email layout for
        // email, and plain text for the names.
        editTextCustomerInfo.inputType = when(item) {
            ItemsBookingCreateAndUpdate.CustomerPhoneNumber -> InputType.TYPE_CLASS_PHONE
            ItemsBookingCreateAndUpdate.CustomerEmail -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> InputType.TYPE_CLASS_TEXT
        }

        editTextCustomerInfo.addTextChangedListener(editTextWatcher(editTextCustomerInfo, item, false))

        return rowCustomerInfo
    }

    private fun createLayoutButtonAction(parent: ViewGroup?): View {

        val rowAction = LayoutInflater.from(context)
            .inflate(R.layout.booking_create_and_update_button_action, parent, false)

        // The button label comes from the context's actionBooking. When the context is another
        // type, the layout's own text stays.
        if (context is BaseCreateAndUpdateBooking) {
            val textViewTitle = rowAction.findViewById<TextView>(R.id.text_view_title)
            textViewTitle.text = context.actionBooking.buttonActionTitle
        }

        return rowAction
    }

    private fun createLayoutDataNotFound(parent: ViewGroup?): View {
        return LayoutInflater.from(context).inflate(R.layout.card_available_car_not_found, parent, false)
    }

    // MARK: ** textField function **

    private fun onFocusListener(item: ItemsBookingCreateAndUpdate, isTotal: Boolean): View.OnFocusChangeListener {
        return object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Items with no flag, such as the promo code and customer-pay rows, return here
                // before the refresh below.
                when (item) {
                    ItemsBookingCreateAndUpdate.CalculatePricingByDays -> {
                        if (isTotal)    isEditingTotalPriceForDays = hasFocus
                        else            isEditingPricingPerDay = hasFocus
                    }
                    ItemsBookingCreateAndUpdate.CalculatePricingByHours -> {
                        if (isTotal)    isEditingTotalPriceForHour = hasFocus
                        else            isEditingPricingPerHour = hasFocus
                    }
                    ItemsBookingCreateAndUpdate.PricingDelivery     -> isEditingDeliveryPrice = hasFocus
                    ItemsBookingCreateAndUpdate.PricingPickup       -> isEditingPickupPrice = hasFocus
                    ItemsBookingCreateAndUpdate.PricingTotalPrice   -> isEditingGrandTotalPrice = hasFocus
                    ItemsBookingCreateAndUpdate.PricingDiscount     -> isEditingDiscount = hasFocus
                    ItemsBookingCreateAndUpdate.PricingDeposit      -> isEditingDepositPrice = hasFocus
                    else -> return
                }

                // Runs on losing focus, after the values were already updated while typing. It
                // rewrites every registered pricing row, so derived numbers appear at once. For
                // example, typing 1500 per day with totalDays 3 stores a total of 4500; the total
                // field shows 4500 once focus leaves. These writes fire watchers again, but the
                // fields whose flags are false ignore them.
                if (!hasFocus) {
                    viewHolderCenterPriceByDay?.run {
                        price.text = pricePerDay.toString().convertToEditable()
                        total.text = totalPriceForDays.toString().convertToEditable()
                    }

                    viewHolderCenterPriceByHour?.run {
                        price.text = pricePerHour.toString().convertToEditable()
                        total.text = totalPriceForHour.toString().convertToEditable()
                    }

                    viewHolderCenterDeliveryPrice?.pricing?.text = getValueBy(ItemsBookingCreateAndUpdate.PricingDelivery).convertToEditable()
                    viewHolderCenterPickupPrice?.pricing?.text = getValueBy(ItemsBookingCreateAndUpdate.PricingPickup).convertToEditable()
                    viewHolderCenterGrandTotalPrice?.pricing?.text = getValueBy(ItemsBookingCreateAndUpdate.PricingTotalPrice).convertToEditable()
                    viewHolderCenterDiscount?.pricing?.text = getValueBy(ItemsBookingCreateAndUpdate.PricingDiscount).convertToEditable()
                    viewHolderCenterTotalCustomerPay?.pricing?.text = getValueBy(ItemsBookingCreateAndUpdate.PricingTotalCustomerPay).convertToEditable()
                    viewHolderCenterDeposit?.pricing?.text = getValueBy(ItemsBookingCreateAndUpdate.PricingDeposit).convertToEditable()
                }
            }
        }
    }

    /**
     * Reads the EditText itself rather than s; both hold the new text when onTextChanged runs.
     * isTotal separates the price and total fields of a calculator row.
     */
    private fun editTextWatcher(editText: EditText, item: ItemsBookingCreateAndUpdate, isTotal: Boolean): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = editText.text.toString()

                when (item) {

                    // Customer fields store every keystroke and then recompute the hint, which is
                    // blank while the field has text.
                    ItemsBookingCreateAndUpdate.CustomerFirstName   -> {
                        userFirstName = text
                        editText.hint = getPlaceHolderBy(item)
                    }
                    ItemsBookingCreateAndUpdate.CustomerLastName    -> {
                        userLastName = text
                        editText.hint = getPlaceHolderBy(item)
                    }
                    ItemsBookingCreateAndUpdate.CustomerPhoneNumber -> {
                        userPhoneNumber = text
                        editText.hint = getPlaceHolderBy(item)
                    }
                    ItemsBookingCreateAndUpdate.CustomerEmail       -> {
                        userEmail = text
                        editText.hint = getPlaceHolderBy(item)
                    }

                    // Only the focused field of the per-day row writes. The total field derives
                    // the unit price, and the unit price field derives the total. With no days,
                    // both are forced to 0. The grand total is rebuilt in every case. Example:
                    // totalDays 3 and a typed total of 1000 give pricePerDay 333.
                    ItemsBookingCreateAndUpdate.CalculatePricingByDays      -> {
                        if (isTotal && isEditingTotalPriceForDays) {
                            totalPriceForDays = if (text.isEmpty()) 0 else text.convertToInt()
                            if (totalDays == 0) totalPriceForDays = 0
                            updateVarPricePerDay()
                        } else if (!isTotal && isEditingPricingPerDay) {
                            pricePerDay = if (text.isEmpty()) 0 else text.convertToInt()
                            if (totalDays == 0) pricePerDay =  0
                            updateVarTotalPriceForDays()
                        }
                        updateVarGrandTotalPrice()
                    }

                    // Same scheme as the per-day branch, using totalHour, pricePerHour and
                    // totalPriceForHour.
                    ItemsBookingCreateAndUpdate.CalculatePricingByHours     -> {
                        if (isTotal && isEditingTotalPriceForHour) {
                            totalPriceForHour = if (text.isEmpty()) 0 else text.convertToInt()
                            if (totalHour == 0) totalPriceForHour = 0
                            updateVarPricePerHour()
                        } else if (!isTotal && isEditingPricingPerHour) {
                            pricePerHour = if (text.isEmpty()) 0 else text.convertToInt()
                            if (totalHour == 0) pricePerHour = 0
                            updateVarTotalPriceForHour()
                        }
                        updateVarGrandTotalPrice()
                    }

                    // Empty text counts as 0, so clearing the field removes the delivery charge
                    // from the grand total.
                    ItemsBookingCreateAndUpdate.PricingDelivery             -> {
                        if (!isEditingDeliveryPrice) return
                        deliveryPrice = if (text.isEmpty()) 0 else text.convertToInt()
                        updateVarGrandTotalPrice()
                    }

                    ItemsBookingCreateAndUpdate.PricingPickup               -> {
                        if (!isEditingPickupPrice) return
                        pickupPrice = if (text.isEmpty()) 0 else text.convertToInt()
                        updateVarGrandTotalPrice()
                    }
                    // An empty field is ignored and keeps the last grand total. A typed grand
                    // total is spread back into the day or hour totals, and the unit prices are
                    // then derived from them.
                    ItemsBookingCreateAndUpdate.PricingTotalPrice           -> {
                        if (!isEditingGrandTotalPrice) return
                        if (text.isEmpty()) return

                        grandTotalPrice = text.convertToInt()
                        updateVarTotalPriceForDaysAfterVarGrandTotalPriceChange()
                        updateVarPricePerDay()
                        updateVarPricePerHour()
                    }
                    // The field shows a discount as "-N", so minus signs are stripped before
                    // parsing: "-250" stores 250, while "" or "-" stores 0. The grand total is not
                    // touched; the amount the customer pays subtracts the discount when it is
                    // displayed.
                    ItemsBookingCreateAndUpdate.PricingDiscount             -> {
                        if (!isEditingDiscount) return

                        discount = if (text.isNotEmpty() && text != "-")
                            text.replace("-", "").convertToInt()
                        else 0
                    }
                    // An empty deposit field is ignored and keeps the previous deposit instead of
                    // becoming 0.
                    ItemsBookingCreateAndUpdate.PricingDeposit              -> {
                        if (!isEditingDepositPrice) return
                        if (text.isEmpty()) return

                        depositPrice = text.convertToInt()
                    }
                    ItemsBookingCreateAndUpdate.Remark                      -> {
                        editText.hint = getPlaceHolderBy(item)
                        note = text
                    }
                    else -> return
                }
            }
        }
    }

    // MARK: ** get data function **

    private fun getCouponCode(item: ItemsBookingCreateAndUpdate): String {
        // Only the promo row shows the coupon code; every other row gets an empty string.
        return when (item) {
            ItemsBookingCreateAndUpdate.PricingPromoCode -> couponCode
            else -> ""
        }
    }

    private fun getUnit(item: ItemsBookingCreateAndUpdate): String {
        return when (item) {
            ItemsBookingCreateAndUpdate.CalculatePricingByDays -> "วัน"
            ItemsBookingCreateAndUpdate.CalculatePricingByHours -> "ชม"
            else -> ""
        }
    }

    private fun getTitleBy(item: ItemsBookingCreateAndUpdate): String {
        return when (item) {
            ItemsBookingCreateAndUpdate.CustomerFirstName -> "ชื่อ :"
            ItemsBookingCreateAndUpdate.CustomerLastName -> "นามสกุล :"
            ItemsBookingCreateAndUpdate.CustomerPhoneNumber -> "เบอร์โทรศัพท์ :"
            ItemsBookingCreateAndUpdate.CustomerEmail -> "อีเมล์ :"
            ItemsBookingCreateAndUpdate.PricingDelivery -> "ค่าส่งรถนอกสถานที่"
            ItemsBookingCreateAndUpdate.PricingPickup -> "ค่าคืนรถนอกสถานที่"
            ItemsBookingCreateAndUpdate.PricingTotalPrice -> "ราคารวม"
            ItemsBookingCreateAndUpdate.PricingPromoCode -> "ใช้โค้ดส่วนลด"
            ItemsBookingCreateAndUpdate.PricingDiscount -> "ส่วนลด"
            ItemsBookingCreateAndUpdate.PricingTotalCustomerPay -> "ยอดที่เรียกเก็บจากลูกค้า"
            ItemsBookingCreateAndUpdate.PricingDeposit -> "ค่ามัดจำ"
            ItemsBookingCreateAndUpdate.Remark -> "บันทึกช่วยจำ"
            ItemsBookingCreateAndUpdate.CalculatePricingByDays -> "วัน"
            ItemsBookingCreateAndUpdate.CalculatePricingByHours -> "ชั่วโมง"
            else -> ""
        }
    }

    /**
     * Returns "" whenever the matching value is non-empty, so the hint is set only while the field
     * is blank. Items without a case also get "".
     */
    private fun getPlaceHolderBy(item: ItemsBookingCreateAndUpdate): String {
        var placeHolder = ""

        when (item) {
            ItemsBookingCreateAndUpdate.CustomerFirstName   -> if (userFirstName.isEmpty()) placeHolder = "ชื่อลูกค้า"
            ItemsBookingCreateAndUpdate.CustomerLastName    -> if (userLastName.isEmpty()) placeHolder = "นามสกุลลูกค้า"
            ItemsBookingCreateAndUpdate.CustomerPhoneNumber -> if (userPhoneNumber.isEmpty()) placeHolder = "0881234567"
            ItemsBookingCreateAndUpdate.CustomerEmail       -> if (userEmail.isEmpty()) placeHolder = "example@mail.example"
            ItemsBookingCreateAndUpdate.Remark              -> {
                if (note.isEmpty()) {
                    placeHolder =
                        "สามารถบันทึกข้อมูล ของการจอง" +
                                "นี้ได้ เช่น ...\n" +
                                " มัดจำแล้ว 1000 บาท\n" +
                                " นัดเจอประตู 1\n" +
                                " ต้องการคาร์ซีท\n"
                }
            }
            else -> {}
        }
        return placeHolder
    }

    /**
     * The text a row shows for its item. Positive coupon and discount amounts get a leading minus.
     * The customer-pay amount is grand total minus coupon and discount: 4000, 200 and 300 give
     * "3500", and the discount row shows "-300".
     */
    private fun getValueBy(item: ItemsBookingCreateAndUpdate): String {
        return when (item) {
            ItemsBookingCreateAndUpdate.PricingDelivery             -> "${deliveryPrice}"
            ItemsBookingCreateAndUpdate.PricingPickup               -> "$pickupPrice"
            ItemsBookingCreateAndUpdate.PricingTotalPrice           -> "$grandTotalPrice"
            ItemsBookingCreateAndUpdate.PricingPromoCode            -> if (couponDiscount>0) "-$couponDiscount" else "$couponDiscount"
            ItemsBookingCreateAndUpdate.PricingDiscount             -> if (discount>0) "-$discount" else "$discount"
            ItemsBookingCreateAndUpdate.PricingTotalCustomerPay     -> "${grandTotalPrice-(couponDiscount+discount)}"
            ItemsBookingCreateAndUpdate.PricingDeposit              -> "$depositPrice"
            ItemsBookingCreateAndUpdate.CustomerFirstName           -> userFirstName
            ItemsBookingCreateAndUpdate.CustomerLastName            -> userLastName
            ItemsBookingCreateAndUpdate.CustomerEmail               -> userEmail
            ItemsBookingCreateAndUpdate.CustomerPhoneNumber         -> userPhoneNumber
            ItemsBookingCreateAndUpdate.Remark                      -> note
            else -> ""
        }
    }

    /**
     * Here context is smart-cast to BaseCreateAndUpdateBooking. BookingInfo values that are not
     * prices, and any other context type, read as 0.
     */
    private fun setupGetPropertyPrice(bookingInfo: BookingInfo): Int {
        if (context is BaseCreateAndUpdateBooking) {
            val value = when (bookingInfo) {
                BookingInfo.PricePerDay             -> context.pricePerDay
                BookingInfo.TotalDays               -> context.totalDays
                BookingInfo.TotalPriceForDays       -> context.totalPriceForDays
                BookingInfo.PricePerHour            -> context.pricePerHour
                BookingInfo.TotalHour               -> context.totalHour
                BookingInfo.TotalPriceForHour       -> context.totalPriceForHour
                BookingInfo.DeliveryPrice           -> context.deliveryPrice
                BookingInfo.PickupPrice             -> context.pickupPrice
                BookingInfo.DepositPrice            -> context.depositPrice
                BookingInfo.CouponDiscount          -> context.couponDiscount
                BookingInfo.Discount                -> context.discount
                BookingInfo.GrandTotalPrice         -> context.grandTotalPrice
                else -> 0
            }

            return value

        } else {
            return 0
        }
    }

    /**
     * Non-string BookingInfo values and other context types read as "".
     */
    private fun setupGetPropertyString(bookingInfo: BookingInfo): String {
        if (context is BaseCreateAndUpdateBooking) {
            val value = when (bookingInfo) {
                BookingInfo.UserFirstName           -> context.userFirstName
                BookingInfo.UserLastName            -> context.userLastName
                BookingInfo.UserPhoneNumber         -> context.userPhoneNumber
                BookingInfo.UserEmail               -> context.userEmail
                BookingInfo.Note                    -> context.note
                BookingInfo.CouponCode              -> context.couponCode
                else -> ""
            }
            return value
        } else {
            return ""
        }
    }

    /**
     * Outside a BaseCreateAndUpdateBooking the kind is WalkIn, so checkDisable never locks a
     * field.
     */
    private fun setupGetBookingKind(): BookingKind {
        if (context is BaseCreateAndUpdateBooking) {
            return context.bookingKind
        } else {
            return BookingKind.WalkIn
        }
    }

    /**
     * When no stored date applies, the current date from HelperDate is returned instead.
     */
    private fun setupGetPropertyDate(bookingInfo: BookingInfo): Date {
        if (context is BaseCreateAndUpdateBooking) {
            val value = when (bookingInfo) {
                BookingInfo.DateDelivery -> context.dateDelivery
                BookingInfo.DatePickup -> context.datePickup
                else -> HelperDate().currentDate()
            }

            return value
        } else {
            return HelperDate().currentDate()
        }
    }

    // MARK: ** set data function **

    private fun setupSetPropertyDate(bookingInfo: BookingInfo, value: Date) {
        if (context is BaseCreateAndUpdateBooking) {
            when (bookingInfo) {
                BookingInfo.DateDelivery -> context.dateDelivery = value
                BookingInfo.DatePickup -> context.datePickup = value
                else -> return
            }
        }
    }

    /**
     * CouponCode has no branch, so writes to it are dropped; the same holds for other context
     * types.
     */
    private fun setupSetPropertyString(bookingInfo: BookingInfo, value: String) {
        if (context is BaseCreateAndUpdateBooking) {
            when (bookingInfo) {
                BookingInfo.UserFirstName           -> context.userFirstName = value
                BookingInfo.UserLastName            -> context.userLastName = value
                BookingInfo.UserPhoneNumber         -> context.userPhoneNumber = value
                BookingInfo.UserEmail               -> context.userEmail = value
                BookingInfo.Note                    -> context.note = value
                else -> return
            }
        }
    }

    /**
     * CouponDiscount has no branch, so a write to it would be dropped; couponDiscount is read-only
     * for this reason.
     */
    private fun setupSetPropertyPrice(bookingInfo: BookingInfo, value: Int) {
        if (context is BaseCreateAndUpdateBooking) {
            when (bookingInfo) {
                BookingInfo.PricePerDay             -> context.pricePerDay = value
                BookingInfo.TotalDays               -> context.totalDays = value
                BookingInfo.TotalPriceForDays       -> context.totalPriceForDays = value
                BookingInfo.PricePerHour            -> context.pricePerHour = value
                BookingInfo.TotalHour               -> context.totalHour = value
                BookingInfo.TotalPriceForHour       -> context.totalPriceForHour = value
                BookingInfo.DeliveryPrice           -> context.deliveryPrice = value
                BookingInfo.PickupPrice             -> context.pickupPrice = value
                BookingInfo.DepositPrice            -> context.depositPrice = value
                BookingInfo.Discount                -> context.discount = value
                BookingInfo.GrandTotalPrice         -> context.grandTotalPrice = value
                else -> return
            }
        }
    }

    // MARK: ** edit var function **

    private fun updateVarPricePerDay() {
        // Integer division truncates: a total of 1000 over 3 days gives 333 per day. The stored
        // total stays 1000, so 333 × 3 need not equal it.
        pricePerDay = if (totalDays > 0) totalPriceForDays / totalDays else 0
    }

    private fun updateVarTotalPriceForDays() {
        // With no days the total is 0 whatever the unit price.
        totalPriceForDays = if (totalDays > 0) pricePerDay * totalDays  else 0
    }

    private fun updateVarTotalPriceForHour() {
        totalPriceForHour = if (totalHour > 0) pricePerHour * totalHour else 0
    }

    /**
     * Takes the grand total, subtracts delivery, pickup and the hourly total, and assigns the
     * rest, floored at 0, to the day total. Example: 5000, 300, 200 and 500 give 4000. With no
     * days, the hourly total is recomputed as the grand total minus delivery and pickup, here
     * 4500. The day total was already set to 4000 just before, using the old hourly total.
     */
    private fun updateVarTotalPriceForDaysAfterVarGrandTotalPriceChange() {
        val newTotalPriceForDays = grandTotalPrice - (deliveryPrice + pickupPrice) - totalPriceForHour
        totalPriceForDays = if (newTotalPriceForDays > 0) newTotalPriceForDays else 0

        if (totalDays == 0) {
            val newTotalPriceForHour = grandTotalPrice - (deliveryPrice + pickupPrice)
            totalPriceForHour = if (newTotalPriceForHour > 0) newTotalPriceForHour else 0
        }
    }

    /**
     * Truncates like updateVarPricePerDay: 1000 over 3 hours gives 333.
     */
    private fun updateVarPricePerHour() {
        pricePerHour = if (totalHour > 0) totalPriceForHour / totalHour else 0
    }

    /**
     * The sum leaves out discount and coupon, and counts the day or hour total only when its count
     * is positive. Example: delivery 300, pickup 200, 2 days at a 3000 total, and 0 hours with a
     * stale 500 total give 3500.
     */
    private fun updateVarGrandTotalPrice() {
        grandTotalPrice = deliveryPrice + pickupPrice
        if (totalDays > 0) grandTotalPrice += totalPriceForDays
        if (totalHour > 0) grandTotalPrice += totalPriceForHour
    }
}
