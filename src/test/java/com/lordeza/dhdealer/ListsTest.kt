/*
 * Tests the three card lists, PagePending, PageSchedule and PageNotification, against the test
 * backend. It covers tab counts, card order and colors, filters, paging, pull to refresh, opening
 * details, ignoring replies to requests made before a branch change, and retrying a failed page on
 * scroll. Cards are found by their first visible text, a booking number or a notification title.
 * The footer ไม่มีรายการเพิ่มเติม marks a list read to its end. Scroll and refresh are triggered
 * by calling the list's own listeners through reflection.
 */
package com.lordeza.dhdealer

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lordeza.dhdealer.controller.PageBaseBookings
import com.lordeza.dhdealer.controller.PageBaseMenu
import com.lordeza.dhdealer.controller.PageDetails
import com.lordeza.dhdealer.controller.PageNotification
import com.lordeza.dhdealer.controller.PagePending
import com.lordeza.dhdealer.controller.PageSchedule
import com.lordeza.dhdealer.model.Singleton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A tall screen, so that every card of a list is laid out. */
@Config(qualifiers = "h6000dp")
class ListsTest : AppTest() {
    /**
     * Only children RecyclerView has laid out; the tall screen lets every card be one.
     */
    private fun cards(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun card(list: RecyclerView, number: String) = cards(list).first { texts(it).firstOrNull() == number }

    /**
     * Card backgrounds are plain ColorDrawables; any other drawable fails the cast.
     */
    private fun background(view: View) = (view.background as ColorDrawable).color

    private fun tap(list: RecyclerView, title: String) {
        card(list, title).performClick()
        settle()
    }

    private fun click(button: Button) {
        button.performClick()
        settle()
    }

    /** Taps a card twice before the list is laid out again: the second tap does nothing. */
    private fun tapTwice(list: RecyclerView, title: String) {
        // Both clicks land before settle, so the page must start PageDetails only once; callers
        // then check that nextStartedActivity is null.
        card(list, title).apply { performClick(); performClick() }
        settle()
    }

    /** A finger scrolls the list by a little. */
    private fun scroll(list: RecyclerView) {
        // The listeners sit in RecyclerView's private mScrollListeners. Each one gets onScrolled
        // with dy = 1, as after a small scroll down, although the list does not move.
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }.get(list) as List<*>
        listeners.forEach { (it as RecyclerView.OnScrollListener).onScrolled(list, 0, 1) }
    }

    /** Branch 2 and then all branches again, while the backend still holds the replies. */
    private fun chooseBranchTwiceAtOnce(page: PageBaseMenu) = synchronized(backend) {
        // Branch 2 first, then 0 for all branches; only the reply to the last choice may be drawn.
        page.triggerBranchChange(2)
        page.triggerBranchChange(0)
    }

    /** Opens the page while booking id can't be read, then gives its kind back and scrolls. */
    private fun pageFailsThenLoadsOnScroll(page: Class<out PageBaseBookings>, id: Int, loaded: List<String>) {
        val booking = backend.list("bookings").first { it.getInt("id") == id }
        // With kind removed, reading the page fails with org.json's "No value for kind" toast.
        val kind = booking.remove("kind")
        // Clears old toasts so that one left by an earlier call cannot satisfy the wait.
        ShadowToast.reset()
        val shown = launch(page)
        idleUntil { ShadowToast.getTextOfLatestToast() == "No value for kind" }
        // Kind is restored before the scroll, so the request retried on scroll can succeed.
        booking.put("kind", kind)
        scroll(shown.findViewById(R.id.rv_booking_card))
        idleUntil { texts(shown).containsAll(loaded) }
    }

    @Test
    fun pendingListPagesTodayAndAllTabsAndOpensDetailsWithUnseenNotifications() {
        val page = launch(PagePending::class.java, signIn())
        val list = page.findViewById<RecyclerView>(R.id.rv_booking_card)
        idleUntil { texts(page).containsAll(listOf("บุคเข้าวันนี้ (4)", "ทั้งหมด (12)", "ไม่มีรายการเพิ่มเติม")) }
        // Cards run from the newest id down, followed by the footer.
        assertEquals(listOf("#104", "#103", "#102", "#101", "ไม่มีรายการเพิ่มเติม"), cards(list).map { texts(it).first() })
        val card = card(list, "#101")
        assertTrue(texts(card).containsAll(listOf("ออนไลน์", "Yaris 2019", "[กข 1234]", "2,600", "ณัฐ ทองดี")))
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.image_view_discount).visibility)
        // #101 is highlighted with the header color, while #103 is white; #101 is the card later
        // opened with notification 1.
        assertEquals(page.getColor(R.color.pageBookingDetailsHeaderBackground), background(card))
        assertEquals(page.getColor(R.color.white), background(card(list, "#103")))

        click(page.findViewById(R.id.button_previous))
        // On the other tab, 12 bookings plus the footer make 13 items.
        assertEquals(13, list.adapter!!.itemCount)
        tapTwice(list, "#101")
        val details = nextStarted(page)
        assertEquals(PageDetails::class.java.name, details.component!!.className)
        assertEquals(101, details.getIntExtra("BookingID", 0))
        // Opening a booking passes along its unseen notification ids, here [1].
        assertEquals(arrayListOf(1), details.getIntegerArrayListExtra("BookingNotificationsID"))
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun pullToRefreshStartsAgainAndShowsNotFound() {
        val page = launch(PagePending::class.java, signIn())
        idleUntil { texts(page).contains("ทั้งหมด (12)") }
        // With every booking accepted, the refresh finds nothing pending.
        backend.list("bookings").forEach { it.put("current_state", "accepted") }
        val swipe = page.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // SwipeRefreshLayout keeps its listener in the private mListener; calling onRefresh acts
        // as a pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        // After the refresh, the tabs show no counts and the list reads ไม่พบรายการ.
        idleUntil { texts(page).containsAll(listOf("บุคเข้าวันนี้", "ทั้งหมด", "ไม่พบรายการ")) }
    }

    @Test
    fun scheduleFiltersTodayAndTomorrowByDeliveryAndPickup() {
        val page = launch(PageSchedule::class.java, signIn())
        val list = page.findViewById<RecyclerView>(R.id.rv_booking_card)
        idleUntil { texts(page).containsAll(listOf("วันนี้ (2)", "พรุ่งนี้ (2)", "ส่งรถ (1)", "คืนรถ (1)")) }
        // The default view for today lists #201 and #203.
        assertEquals(listOf("#201", "#203"), cards(list).map { texts(it).first() }.filter { it.startsWith("#") })

        click(page.findViewById(R.id.button_delivery))
        val delivery = card(list, "#201")
        // Under the delivery filter, the delivery date gets the blue rounded background and the
        // pickup date keeps the plain field background.
        assertEquals(R.drawable.rectangle_rounded_corners_blue, shadowOf(delivery.findViewById<TextView>(R.id.text_view_delivery_date).background).createdFromResId)
        assertEquals(R.drawable.relative_layout_text_field, shadowOf(delivery.findViewById<TextView>(R.id.text_view_pickup_date).background).createdFromResId)

        click(page.findViewById(R.id.button_tomorrow))
        click(page.findViewById(R.id.button_all))
        // Tomorrow combined with the all filter lists #202 and #204.
        assertEquals(listOf("#202", "#204"), cards(list).map { texts(it).first() }.filter { it.startsWith("#") })
        tap(list, "#204")
        assertEquals(204, nextStarted(page).getIntExtra("BookingID", 0))
    }

    @Test
    fun scheduleFetchesEveryPage() {
        val bookings = backend.data.getJSONArray("bookings")
        // Copies of booking 201 get ids 901 to 910, so today's count grows from 2 to 12.
        // JSONObject(toString()) makes each copy independent of 201.
        val today = backend.list("bookings").first { it.getInt("id") == 201 }
        (1..10).forEach { bookings.put(JSONObject(today.toString()).put("id", 900 + it)) }
        val page = launch(PageSchedule::class.java, signIn())
        // The count of 12 and the footer together show that every page of results was fetched.
        idleUntil { texts(page).containsAll(listOf("วันนี้ (12)", "ไม่มีรายการเพิ่มเติม")) }
    }

    @Test
    fun notificationsShowEventsNewestFirstAndOpeningOneMarksItSeen() {
        val page = launch(PageNotification::class.java, signIn())
        val list = page.findViewById<RecyclerView>(R.id.rv_booking_card)
        idleUntil { texts(page).contains("ไม่มีรายการเพิ่มเติม") }
        val titles = cards(list).map { texts(it).first() }
        // 13 events, newest first.
        assertEquals(13, titles.size)
        assertEquals("#104 ได้ถูกสร้างขึ้น", titles.first())
        assertTrue(titles.containsAll(listOf("#205 ได้ถูกปฏิเสธ", "#206 ได้ถูกยกเลิก")))
        val cancelled = card(list, "#206 ได้ถูกยกเลิก")
        // Titles of cancelled events use their own text color, and the card shows the price.
        assertEquals(0xFFDC3545.toInt(), cancelled.findViewById<TextView>(R.id.text_view_title).currentTextColor)
        assertTrue(texts(cancelled).contains("ราคา : 3,200 บาท"))

        val unseen = card(list, "#101 ได้ถูกสร้างขึ้น")
        assertEquals(page.getColor(R.color.pageBookingDetailsHeaderBackground), background(unseen))
        tapTwice(list, "#101 ได้ถูกสร้างขึ้น")
        val details = nextStarted(page)
        assertEquals(arrayListOf(1), details.getIntegerArrayListExtra("BookingNotificationsID"))
        assertNull(shadowOf(page).nextStartedActivity)
        // After it has been opened, the card's highlight turns white.
        idleUntil { background(card(list, "#101 ได้ถูกสร้างขึ้น")) == page.getColor(R.color.white) }
        // Launching details with that intent marks notification 0 as seen on the backend.
        launch(PageDetails::class.java, details)
        val notification = backend.data.getJSONArray("notifications").getJSONObject(0)
        idleUntil { notification.getBoolean("seen") }
    }

    @Test
    fun aReplyToARequestMadeBeforeABranchChangeIsDropped() {
        val pending = launch(PagePending::class.java, signIn())
        val allPending = listOf("บุคเข้าวันนี้ (4)", "ทั้งหมด (12)", "ไม่มีรายการเพิ่มเติม")
        idleUntil { Singleton.branches.isNotEmpty() && texts(pending).containsAll(allPending) }
        chooseBranchTwiceAtOnce(pending)
        idleUntil { texts(pending).containsAll(allPending) }

        val schedule = launch(PageSchedule::class.java)
        val allSchedule = listOf("วันนี้ (2)", "พรุ่งนี้ (2)")
        idleUntil { texts(schedule).containsAll(allSchedule) }
        chooseBranchTwiceAtOnce(schedule)
        idleUntil { texts(schedule).containsAll(allSchedule) }

        val notifications = launch(PageNotification::class.java)
        val list = notifications.findViewById<RecyclerView>(R.id.rv_booking_card)
        idleUntil { texts(notifications).contains("ไม่มีรายการเพิ่มเติม") }
        chooseBranchTwiceAtOnce(notifications)
        idleUntil { texts(notifications).contains("ไม่มีรายการเพิ่มเติม") }

        // Gives any late replies time to arrive, then checks that none replaced the all-branches
        // lists.
        Thread.sleep(500)
        settle()
        assertTrue(texts(pending).containsAll(allPending))
        assertTrue(texts(schedule).containsAll(allSchedule))
        // The notification list must still hold all 13 cards.
        assertEquals(13, cards(list).size)
    }

    @Test
    fun aPageThatFailsIsAskedForAgainOnTheNextScroll() {
        signIn()
        // Booking 112 breaks the pending list, and booking 108 breaks the notification list, until
        // each is retried.
        pageFailsThenLoadsOnScroll(PagePending::class.java, 112, listOf("ทั้งหมด (12)", "ไม่มีรายการเพิ่มเติม"))
        pageFailsThenLoadsOnScroll(PageNotification::class.java, 108, listOf("#108 ได้ถูกสร้างขึ้น", "ไม่มีรายการเพิ่มเติม"))
    }
}
