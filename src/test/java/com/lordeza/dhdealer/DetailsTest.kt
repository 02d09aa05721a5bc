/*
 * Tests PageDetails against the test backend. It covers what the page shows for a booking, the
 * accept, reject and cancel flows with their dialogs, copying, calling, the history row, and
 * reloading after an edit. details signs in, opens the page for a booking id and waits for the
 * header text carrying that id. State changes are then checked both on screen and in the booking
 * JSON the backend holds, whose booking_transitions grow with each action.
 */
package com.lordeza.dhdealer

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lordeza.dhdealer.controller.PageDetails
import com.lordeza.dhdealer.controller.PageEditBooking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

/** A tall screen, so that every row of the details list is laid out. */
@Config(qualifiers = "h6000dp")
class DetailsTest : AppTest() {
    private fun details(id: Int): PageDetails {
        signIn()
        val page = launch(PageDetails::class.java, Intent(RuntimeEnvironment.getApplication(), PageDetails::class.java).putExtra("BookingID", id))
        // The header text with the id appears only once the booking has loaded.
        idleUntil { texts(page).contains("การจอง: $id") }
        return page
    }

    private fun booking(id: Int): JSONObject = backend.list("bookings").first { it.getInt("id") == id }

    /**
     * The most recent entry in booking_transitions; length() - 1 throws when the array is empty.
     */
    private fun lastTransition(id: Int) = booking(id).getJSONArray("booking_transitions").let { it.getJSONObject(it.length() - 1) }

    private fun click(page: Activity, button: Int) {
        page.findViewById<Button>(button).performClick()
        settle()
    }

    /**
     * Presses a button of the newest androidx AlertDialog; which is a DialogInterface.BUTTON_*
     * constant.
     */
    private fun answer(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        settle()
    }

    @Test
    fun detailsShowTheBookingItsCustomerHistoryCarAndPricing() {
        val page = details(101)
        assertTrue(texts(page).containsAll(listOf("รอการยืนยัน", "ณัฐ ทองดี", "086-111-2222", "ขอเบาะเด็ก", "3 ครั้ง", "2 ครั้ง", "สนามบินดอนเมือง")))
        val snapshot = texts(page.findViewById<LinearLayout>(R.id.linear_layout_snapshot_main))
        // Amounts carry thousands separators and บาท, so 2800 shows as 2,800 บาท, and the discount
        // line names its code.
        assertTrue(snapshot.joinToString("|").contains("ราคารวม|2,800 บาท|ส่วนลด (SAVE200)|- 200 บาท|ยอดที่เก็บจากลูกค้า|2,600 บาท"))
        // Pending booking 101 offers an accept button but no cancel button.
        assertNotNull(page.findViewById(R.id.button_accept))
        assertNull(page.findViewById(R.id.button_cancel))

        // Without a BookingID extra, the id is read as 0, and the page toasts that booking 0 was
        // not found.
        launch(PageDetails::class.java)
        assertEquals("ไม่พบหมายเลขการจอง: 0", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun timesFromTheServerShowInTheDevicesZone() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"))
        try {
            backend.stop()
            // startBackend runs again after the zone change, which also resets Singleton and
            // points the app at the new backend, so the booking is fetched under Bangkok time.
            startBackend()
            val rows = texts(details(101)).joinToString("|")
            // Delivery is expected at 10:00 and return at 12:00 in that zone.
            assertTrue(rows, rows.contains(Regex("วันส่งรถ\\|[^|]+\\|10:00 น\\.\\|วันรับรถคืน\\|[^|]+\\|12:00 น\\.")))
        } finally {
            // The default zone is process-wide, so it is put back for later tests.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun acceptingAPendingBookingShowsItAcceptedByTheEmployee() {
        val page = details(101)
        click(page, R.id.button_accept)
        answer(DialogInterface.BUTTON_POSITIVE)
        // Done when the state text appears and the accept button has been removed.
        idleUntil { texts(page).contains("ยืนยัน") && page.findViewById<View>(R.id.button_accept) == null }
        assertEquals("accepted", booking(101).getString("current_state"))
        // The signed-in employee's name is shown as the one who accepted.
        assertTrue(texts(page).contains("สมชาย ใจดี"))
    }

    @Test
    fun rejectingAsksForTheWordsAReasonNeedsAndSendsThem() {
        val page = details(102)
        click(page, R.id.button_reject)
        val reasons = ShadowDialog.getLatestDialog() as AlertDialog
        // Three reasons are offered; the second one (index 1) is expected to be sent as reason_id
        // 2.
        assertEquals(3, reasons.listView.adapter.count)
        shadowOf(reasons.listView).performItemClick(1)
        settle()
        val words = ShadowDialog.getLatestDialog() as AlertDialog
        words.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming with no words typed must leave the dialog open.
        assertTrue(words.isShowing)
        words.findViewById<EditText>(R.id.alert_edit_text)!!.setText("รถเข้าศูนย์")
        words.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // A final confirmation has to be accepted before the rejection is sent.
        answer(DialogInterface.BUTTON_POSITIVE)
        idleUntil { texts(page).contains("ปฏิเสธ") && page.findViewById<View>(R.id.button_reject) == null }
        val metadata = lastTransition(102).getJSONObject("metadata")
        assertEquals(2, metadata.getInt("reason_id"))
        assertEquals("รถเข้าศูนย์", metadata.getString("reason_adjective"))
    }

    @Test
    fun cancellingAWalkInBookingShowsItCancelled() {
        val page = details(201)
        click(page, R.id.button_cancel)
        answer(DialogInterface.BUTTON_POSITIVE)
        idleUntil { texts(page).contains("ยกเลิก") }
        assertEquals("cancelled", booking(201).getString("current_state"))
    }

    @Test
    fun copyPutsTheDescriptionOnTheClipboardAndSaysSoForASecond() {
        val page = details(201)
        click(page, R.id.button_copy)
        val clipboard = page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The copied description carries the booking number and the customer's phone.
        assertTrue(text.contains("หมายเลขการจอง: 201"))
        assertTrue(text.contains("เบอร์โทร 087-123-4567"))
        // The label changes after copying and returns once a second of looper time has passed.
        assertEquals("คัดลอกแล้ว", page.findViewById<Button>(R.id.button_copy).text.toString())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("คัดลอกรายละเอียด", page.findViewById<Button>(R.id.button_copy).text.toString())
    }

    @Test
    fun callingAsksForThePermissionThenConfirmsAndCallsTheNumber() {
        val page = details(101)
        click(page, R.id.button_call)
        // The first press only asks for CALL_PHONE; after the permission is granted, the second
        // press shows the confirmation instead.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(page).lastRequestedPermission.requestedPermissions.single())
        shadowOf(page.application).grantPermissions(Manifest.permission.CALL_PHONE)
        click(page, R.id.button_call)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("คุณต้องการโทรเบอร์ 086-111-2222", shadowOf(confirm).message.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Reads started intents in order, skipping the permission request, until the call intent
        // is found.
        val call = generateSequence { shadowOf(page).nextStartedActivity }.first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:086-111-2222", call.dataString)
    }

    @Test
    fun theTransitionRowTogglesTheHistoryOfChangesNewestFirst() {
        val page = details(201)
        val list = page.findViewById<ListView>(R.id.list_view)
        // Position 1 of list_view is the transition row; the first click expands its history and
        // the second collapses it.
        list.performItemClick(null, 1, 1)
        settle()
        val shown = texts(page)
        val titles = shown.filter { it.startsWith("เปลี่ยนแปลง") }
        // Changes are listed newest first: car, return date, then note.
        assertEquals(listOf("เปลี่ยนแปลง รถ", "เปลี่ยนแปลง วันคืนรถ", "เปลี่ยนแปลง บันทึกช่วยจำ"), titles)
        // Times in the history are shown without seconds.
        assertTrue(shown.none { Regex("\\d\\d:\\d\\d:\\d\\d").containsMatchIn(it) })
        assertTrue(shown.contains("ลูกค้าประจำ"))
        list.performItemClick(null, 1, 1)
        settle()
        assertTrue(texts(page).none { it.startsWith("เปลี่ยนแปลง") })
    }

    @Test
    fun theEditButtonOpensEditAndAnOkResultReloadsTheBooking() {
        signIn()
        // Built through a controller so that the same activity can be read again after it reloads.
        val controller = Robolectric.buildActivity(PageDetails::class.java, Intent().putExtra("BookingID", 201)).setup()
        val page = controller.get()
        idleUntil { texts(page).contains("ลูกค้าประจำ") }
        page.findViewById<FloatingActionButton>(R.id.floating_action_button).performClick()
        val edit = shadowOf(page).nextStartedActivityForResult
        assertEquals(PageEditBooking::class.java.name, edit.intent.component!!.className)
        assertEquals(201, edit.intent.getIntExtra("BookingID", 0))
        // Only the backend's copy changes, so only a reload can show the new note.
        booking(201).put("dealer_note", "ลูกค้า VIP")
        // An OK result from the edit page must make the page fetch booking 201 again.
        shadowOf(page).receiveResult(edit.intent, Activity.RESULT_OK, null)
        idleUntil { texts(controller.get()).contains("ลูกค้า VIP") }
        assertFalse(texts(controller.get()).contains("ลูกค้าประจำ"))
    }
}
