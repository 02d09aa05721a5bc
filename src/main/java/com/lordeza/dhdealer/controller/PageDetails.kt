/*
 * Shows the details of one booking, whose ID comes from the launching intent, as a list of row
 * kinds that an adapter renders. onCreate reads the intent, shows a single loading row, marks the
 * passed notifications as seen, loads the rejection reasons, and then fetches the booking; when
 * the booking has a payment ID, the pricing is fetched before the list is rebuilt. Action buttons
 * call back into onActionButtonClick. That leads to an optional reason choice and free-text entry,
 * then a confirmation dialog, a state-change request, and a fresh fetch of the booking. The fields
 * booking, items, reasonsList and showBookingVersion hold the shared state that every rebuild of
 * the list reads.
 */
package com.lordeza.dhdealer.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.BookingState
import com.lordeza.dhdealer.enums.BookingUpdateToState
import com.lordeza.dhdealer.enums.FirebaseEvent
import com.lordeza.dhdealer.enums.ItemsBookingDetails
import com.lordeza.dhdealer.extension.log
import com.lordeza.dhdealer.helper.HelperAPI
import com.lordeza.dhdealer.helper.HelperFloatingButton
import com.lordeza.dhdealer.helper.HelperPermission
import com.lordeza.dhdealer.model.Booking
import com.lordeza.dhdealer.model.Commerce
import com.lordeza.dhdealer.model.Reason
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.ArrayList

class PageDetails : AppCompatActivity(), InterfaceActionButton {

    /**
     * Intent extra keys: the booking ID is read as an Int and the notification IDs as an integer
     * ArrayList.
     */
    private val intentExtraBookingID = "BookingID"
    private val intentExtraBookingNotificationsID = "BookingNotificationsID"

    /**
     * Zero marks that no booking ID was passed, so checkingBeforeCallAPIShow skips the fetch and
     * shows a toast instead.
     */
    private var bookingIDDefault = 0
    private val textTitlePage = "รายละเอียดการจอง"
    private val textErrorCallAPIShow = "ไม่พบหมายเลขการจอง:"

    /**
     * Request code matched in onRequestPermissionsResult before the call-confirmation dialog is
     * offered.
     */
    private val requestPhoneCall = 1

    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    private var bookingID = bookingIDDefault
    /**
     * Stays empty when the intent has no notification IDs, and then callAPISeenBooking sends no
     * request.
     */
    private var bookingNotificationsID = arrayListOf<Int>()

    /**
     * Empty until the reasons response is parsed, so a reject tapped earlier shows a choice list
     * with no entries.
     */
    private var reasonsList: List<Reason> = ArrayList()

    /**
     * Null until the show response is parsed; while it is null, setupItems and setupListView
     * produce only the loading row.
     */
    private var booking: Booking? = null

    /**
     * Ordered row kinds that the adapter renders, indexed by position in the item click listener;
     * each rebuild assigns a new list.
     */
    private lateinit var items: ArrayList<ItemsBookingDetails>

    /**
     * When true, the list shows one row per booking version in place of the customer, car and
     * action rows.
     */
    private var showBookingVersion: Boolean = false

    private val listView: ListView by lazy { findViewById<ListView>(R.id.list_view) }

    // ----------------------------------------------------------------------------------------
    // Override
    // ----------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before loadingListView, because the lazy listView looks its view
        // up with findViewById on first use.
        setContentView(R.layout.activity_page_details)
        setupActionBar()
        // Must run before the calls below, since they read bookingID and bookingNotificationsID,
        // which it fills.
        setupIntent()
        loadingListView()
        callAPISeenBooking()
        callApiReasonList()
        checkingBeforeCallAPIShow()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The dialog appears only for this request code when the helper reports the permission as
        // allowed, and only once the booking has loaded, because it needs the customer's phone
        // number.
        if (
            requestCode == requestPhoneCall &&
            HelperPermission().isDealerAllowCallPhonePermission(this)
        ) {
            val bookingNonNull = booking
            if (bookingNonNull != null) {
                HelperPermission().alertDialogConfirmCallPhone(
                    this, bookingNonNull.customerPhoneNumber
                )
            }
        }
    }

    override fun onActionButtonClick(state: BookingUpdateToState) {
        // A reject first needs a reason from the list; accept and cancel go straight to
        // confirmation with no reason and no adjective.
        if (state == BookingUpdateToState.Reject) {
            showReasonsList(state)
        } else {
            showAlertBoxUpdateBookingState(state, null, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK, whatever the request code, recreates the activity, so onCreate runs again
        // and the booking is fetched anew.
        when (resultCode) {
            Activity.RESULT_OK -> {
                recreate()
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Private
    // ----------------------------------------------------------------------------------------

    private fun setupActionBar() {
        supportActionBar?.title = textTitlePage
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupItems() {
        // A new list is assigned on each call, so rows from an earlier build never carry over.
        items = ArrayList()

        val bookingNonNull = booking

        if (bookingNonNull != null) {
            itemsDetailsPage()
        } else {
            items.add(ItemsBookingDetails.Loading)
        }
    }

    /**
     * With a booking, the adapter receives the current items, the version flag, and this activity
     * as both context and last argument; without one, a loading-only adapter is used.
     */
    private fun setupListView(booking: Booking?) {
        if (booking != null) {
            listView.adapter = AdapterBookingDetails(
                this, items, booking, showBookingVersion, this
            )

            // Transition and DropDownClose rows both toggle between the version view and the
            // detail view; all other rows ignore taps.
            listView.setOnItemClickListener { _, _, i, _ ->
                when(items[i]) {
                    ItemsBookingDetails.Transition -> {
                        clickedRowTransition()
                    }
                    ItemsBookingDetails.DropDownClose -> {
                        clickedRowTransition()
                    }
                    else -> {}
                }
            }

        } else {
            listView.adapter = AdapterBookingDetailsLoading(this)
        }
    }

    private fun setupIntent() {
        // A missing extra yields bookingIDDefault, which later blocks the fetch.
        val bookingIDFromExtra = intent.getIntExtra(intentExtraBookingID, bookingIDDefault)
        val bookingNotificationIDs = intent.getIntegerArrayListExtra(intentExtraBookingNotificationsID)
        bookingID = bookingIDFromExtra
        if (bookingNotificationIDs != null) {
            bookingNotificationsID = bookingNotificationIDs
        }
        val helperButton = HelperFloatingButton(this)
        val floatingActionButton = findViewById<FloatingActionButton>(R.id.floating_action_button)
        helperButton.setupGoToEditPage(floatingActionButton, bookingIDFromExtra)
    }

    /**
     * Example: a pending walk-in booking with transitions, no user history and a current snapshot
     * gives Header, Transition, CustomerInfo, CarDetails, Snapshot, Copy, ActionCancel,
     * ActionAcceptReject, Empty. In version mode with three versions it gives Header, Transition,
     * Version, Version, Version, DropDownClose.
     */
    private fun itemsDetailsPage() {
        items.add(ItemsBookingDetails.Header)

        checkBookingTransitions()

        if (showBookingVersion) {
            checkBookingVersions()
        } else {
            items.apply {
                add(ItemsBookingDetails.CustomerInfo)
                checkCustomerHistory()
                add(ItemsBookingDetails.CarDetails)
                checkSnapshot()
                add(ItemsBookingDetails.Copy)
                checkBookingKind()
                checkBookingState()
                add(ItemsBookingDetails.Empty)
            }
        }
    }

    /**
     * Builds the same rows as the detail view, but puts a Loading row where the accept/reject row
     * would be, so progress shows while the state change is pending. ActionCancel still appears
     * for walk-in bookings.
     */
    private fun itemsCallingAPIUpdateBookingState() {
        items = ArrayList()
        items.apply {
            add(ItemsBookingDetails.Header)
            checkBookingTransitions()
            add(ItemsBookingDetails.CustomerInfo)
            checkCustomerHistory()
            add(ItemsBookingDetails.CarDetails)
            checkSnapshot()
            add(ItemsBookingDetails.Copy)
            checkBookingKind()
            add(ItemsBookingDetails.Loading)
            add(ItemsBookingDetails.Empty)
        }

        setupListView(booking)
    }

    private fun checkBookingTransitions() {
        // Each check helper asserts that booking is non-null; they are reached only after a
        // booking has been parsed, otherwise the assertion throws.
        val size = booking!!.bookingTransitions.size
        if (size > 0) items.add(ItemsBookingDetails.Transition)
    }

    private fun checkBookingVersions() {
        val bookingNonNull = booking!!

        val size = bookingNonNull.bookingVersions.size
        // Adds one Version row per entry. For example, two versions add two Version rows, then a
        // single DropDownClose row.
        for (v in 0 until size) {
            items.add(ItemsBookingDetails.Version)
        }

        if (bookingNonNull.bookingVersions.size > 0) {
            items.add(ItemsBookingDetails.DropDownClose)
        }
    }

    private fun checkCustomerHistory() {
        val userHistory = booking!!.userHistory
        if (userHistory > 0) items.add(ItemsBookingDetails.CustomerHistory)
    }

    private fun checkSnapshot() {
        val currentSnapshot = booking!!.currentSnapshot
        if (currentSnapshot != null) items.add(ItemsBookingDetails.Snapshot)
    }

    private fun checkBookingKind() {
        val kind = booking!!.kind
        if (kind == BookingKind.WalkIn) items.add(ItemsBookingDetails.ActionCancel)
    }

    private fun checkBookingState() {
        val currentState = booking!!.currentState
        if (currentState == BookingState.Pending) items.add(ItemsBookingDetails.ActionAcceptReject)
    }

    private fun checkingBeforeCallAPIShow() {
        HelperAPI().setupBaseAPI()
        // A zero ID means no booking can be shown; the toast includes the ID that was tried.
        if (bookingID != bookingIDDefault) {
            callAPIShow()
        } else {
            val messageText = "$textErrorCallAPIShow $bookingID"
            Toast.makeText(this, messageText, Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadingListView() {
        setupItems()
        setupListView(booking)
    }

    private fun clickedRowTransition() {
        // Toggling only happens when versions exist, so a booking without versions keeps its
        // detail view.
        if (booking!!.bookingVersions.size > 0) {
            showBookingVersion = !showBookingVersion
            loadingListView()
        }
    }

    // ----------------------------------------------------------------------------------------

    fun showAlertBoxUpdateBookingState(
        state: BookingUpdateToState,
        reason: Reason?,
        reasonAdjective: String?
    ) {
        val builder = AlertDialog.Builder(this)

        // The reason text starts as empty when no reason is given; an adjective is appended after
        // a blank line.
        var described = reason?.description ?: ""
        var message = ""
        var title = ""

        if (reasonAdjective != null) {
            described += "\n\nเพราะ $reasonAdjective"
        }

        // Example: with a reason description D and adjective A, the message becomes D, a blank
        // line, the Thai word before A, then the Thai question suffix.
        message += "$described ใช่หรือไม่"

        when(state) {
            BookingUpdateToState.Accept -> {
                title = "ยืนยัน"
                // Accept replaces the whole message with fixed text, dropping any reason. Reject
                // and cancel keep the reason-based message, and any other state gets an empty
                // message and title.
                message = "คุณยืนยันที่จะรับงานนี้ใช่หรือไม่"
            }
            BookingUpdateToState.Reject -> {
                title = "ปฏิเสธ"
            }
            BookingUpdateToState.Cancel -> {
                title = "ยกเลิก"
            }
            else -> {
                message = ""
            }
        }

        builder.setMessage(message)
        builder.setTitle(title)

        // Both buttons share this listener, but only the positive button acts; the negative button
        // just lets the dialog close.
        val clickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                AlertDialog.BUTTON_POSITIVE -> {
                    // The list is rebuilt with its Loading row and scrolled to the last row before
                    // the request is sent, so progress is visible while the request runs.
                    itemsCallingAPIUpdateBookingState()
                    listView.setSelection(items.size - 1)
                    HelperAPI().setupBaseAPI()
                    callAPIUpdateState(state, reason, reasonAdjective)
                }
            }
        }

        builder.setPositiveButton("ใช่", clickListener)
        builder.setNegativeButton("ไม่ใช่", clickListener)

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun showReasonsList(state: BookingUpdateToState) {
        val builder = AlertDialog.Builder(this).apply {
            // The descriptions keep the order of reasonsList, so the tapped index i picks the
            // matching Reason.
            val descriptions = reasonsList.map { reason -> reason.description }.toMutableList()
            setTitle("กรุณาเลือกเหตุผล")
            // Passing -1 leaves no entry preselected; tapping any entry acts at once and closes
            // this dialog.
            setSingleChoiceItems(descriptions.toTypedArray(), -1) { dialog, i ->
                val reason = reasonsList[i]

                // A reason flagged with reasonAdjective needs free text before confirmation; other
                // reasons go straight to the confirmation dialog.
                if (reason.reasonAdjective) {
                    showAlertWithEditTextView(state, reason)
                } else {
                    showAlertBoxUpdateBookingState(state, reason, null)
                }

                dialog.dismiss()
            }
        }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    private fun showAlertWithEditTextView(state: BookingUpdateToState, reason: Reason) {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val inflatorViewEdit = inflater.inflate(R.layout.alert_dialog_edittext, null)
        val editText = inflatorViewEdit.findViewById<EditText>(R.id.alert_edit_text)

        builder.apply {
            setTitle("โปรดระบุเหตุผล")
            setView(inflatorViewEdit)
            setPositiveButton("ยืนยัน", null)
        }

        val alertDialog: AlertDialog = builder.create()
        // The positive button's click is replaced so the dialog stays open while the reason is empty
        alertDialog.setOnShowListener(
            object : DialogInterface.OnShowListener {
                override fun onShow(dialog: DialogInterface?) {
                    // The button exists only once the dialog is shown, which is why it is looked
                    // up inside onShow.
                    val button: Button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    button.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                val entry = editText.text.toString()
                                if (entry.isNotEmpty()) {
                                    alertDialog.dismiss()
                                    showAlertBoxUpdateBookingState(state, reason, entry)
                                } else {
                                    editText.error = "โปรดระบุเหตุผล"
                                    editText.requestFocus()
                                }
                            }
                        }
                    )
                }
            }
        )

        alertDialog.show()
    }

    /**
     * The analytics event is logged before the request is sent, so it is recorded whatever the
     * server answers.
     */
    private fun callFirebase(state: BookingUpdateToState) {
        when(state) {
            BookingUpdateToState.Accept -> {
                firebaseAnalytics.log(FirebaseEvent.BookingStateAccept, null)
            }
            BookingUpdateToState.Reject -> {
                firebaseAnalytics.log(FirebaseEvent.BookingStateReject, null)
            }
            BookingUpdateToState.Cancel -> {
                firebaseAnalytics.log(FirebaseEvent.BookingStateCancel, null)
            }
            else -> {}
        }
    }

    private fun callAPIUpdateState(state: BookingUpdateToState, reason: Reason?, reasonAdjective: String?) {
        callFirebase(state)

        // The body always has booking_id and the state key; reason_id and reason_adjective are
        // added only when present. For example, an accept sends just those two pairs.
        val params = mutableListOf<Pair<String, Any?>>("booking_id" to bookingID)
        params.apply {
            add("state" to state.key)
            if (reason != null) add("reason_id" to reason.id)
            if (reasonAdjective != null) add("reason_adjective" to reasonAdjective)
        }
        // The response is ignored; on success or failure the booking is fetched again, so the list
        // reflects the server's current state.
        Fuel.put("/api/v2/car_booking_transitions/trigger_state", params).responseJson {
                _, _, _ ->
            callAPIShow()
        }
    }

    private fun callApiReasonList() {
        HelperAPI().setupBaseAPI()
        Fuel.get(
            "/api/v2/car_booking_transition_reasons"
        ).responseJson { _, _, result ->
            apiReasonResponse(result)
        }
    }

    private fun callAPISeenBooking() {
        // Sends nothing when no notification IDs were passed; a failed request shows its exception
        // message in a long toast.
        if (bookingNotificationsID.size > 0) {
            val params = mutableListOf<Pair<String, Any?>>("booking_notifications_id" to bookingNotificationsID)
            Fuel.put(
                "/api/v2/booking_notifications/seen", params
            ).responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        Toast.makeText(this, result.getException().message, Toast.LENGTH_LONG).show()
                    }
                    is Result.Success -> {}
                }
            }
        }
    }

    /**
     * The parsed result flows through apiShowResponse, which either rebuilds the list or first
     * fetches pricing.
     */
    private fun callAPIShow() {
        Fuel.get(
            "/public_api/ios/v1/dealers/bookings/$bookingID"
        ).responseJson { _, _, result ->
            apiShowResponse(result)
        }
    }

    /**
     * Fetches pricing by the booking's payment ID; the result becomes the booking's commerce
     * before the list is rebuilt.
     */
    private fun callAPISnapshot(paymentID: Int) {
        Fuel.get(
            "/commerce/api/v2/bookings/$paymentID/pricing"
        ).responseJson { _, _, result ->
            apiSnapshotResponse(result)
        }
    }

    // ----------------------------------------------------------------------------------------
    // JSON
    // ----------------------------------------------------------------------------------------

    private fun apiShowResponse(result: Result<FuelJson, FuelError>) {
        // result.get() throws on a failed request, and a missing JSON key throws too; either case
        // is caught and shown as a toast, and the list keeps its previous rows.
        try {
            booking = bookingFromJson(result)
            val bookingNonNull = booking

            if (bookingNonNull != null) {
                // With a payment ID, the rebuild waits for the pricing response; without one, the
                // list is rebuilt at once.
                if (bookingNonNull.paymentID != null) {
                    callAPISnapshot(bookingNonNull.paymentID!!)
                } else {
                    loadingListView()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun apiReasonResponse(result: Result<FuelJson, FuelError>) {
        try {
            reasonsList = reasonsFromJson(result)
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun apiSnapshotResponse(result: Result<FuelJson, FuelError>) {
        try {
            // If the pricing parse throws, the booking keeps its earlier commerce and the list is
            // not rebuilt, so any loading row stays.
            booking?.commerce = commerceFromJson(result)
            loadingListView()
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun reasonsFromJson(result: Result<FuelJson, FuelError>): List<Reason> {
        val reasons: MutableList<Reason> = mutableListOf()

        // Throws when the request failed or the body lacks a reasons array; apiReasonResponse
        // catches this, and reasonsList keeps its previous value.
        val obj = result.get().obj()

        val array = obj.getJSONArray("reasons")

        val size = array.length()

        for (i in 0 until size) {
            val reasonObj = array.getJSONObject(i)
            reasons.add(Reason(reasonObj))
        }
        return reasons
    }

    private fun bookingFromJson(result: Result<FuelJson, FuelError>): Booking {
        // Expects the booking object under data.booking; any missing level throws to the caller's
        // catch.
        val obj = result.get().obj()
        val data = obj.getJSONObject("data")
        val booking = data.getJSONObject("booking")
        val bookingModel = Booking(booking)

        val user = bookingModel.user

        // The user's history leaves out the booking being shown
        if (user != null) {
            user.bookingsHistory = user.bookingsHistory.filter { it.id != bookingModel.id }
        }

        return bookingModel
    }

    private fun commerceFromJson(result: Result<FuelJson, FuelError>): Commerce {
        // The whole data object is handed to Commerce; a failed request or missing data key throws
        // to apiSnapshotResponse.
        val obj = result.get().obj()

        val data = obj.getJSONObject("data")

        return Commerce(data)
    }

    // ----------------------------------------------------------------------------------------
}
