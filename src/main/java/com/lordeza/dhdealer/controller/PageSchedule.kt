/*
 * Shows the delivery and pickup schedule for today and tomorrow as booking cards in a
 * RecyclerView, loading bookings from the bookings API page by page. Each response goes through
 * apiScheduleResponse, which appends its cards to cardsAll and rebuilds the six day-and-service
 * lists in updateSession. fetchCard then copies the list picked by the timeline and service
 * buttons into cards, the adapter's backing list, and adds a footer card chosen from state. Button
 * clicks only change the selection and call fetchCard, sending no request. resetData runs on swipe
 * refresh and branch change; it empties the data and bumps resets so that a response to an earlier
 * request is dropped.
 */
package com.lordeza.dhdealer.controller

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.Page
import com.lordeza.dhdealer.enums.ScheduleButtonService
import com.lordeza.dhdealer.enums.ScheduleButtonTimeline
import com.lordeza.dhdealer.enums.StateRecycleView
import com.lordeza.dhdealer.extension.begin
import com.lordeza.dhdealer.extension.end
import com.lordeza.dhdealer.extension.isToday
import com.lordeza.dhdealer.extension.isTomorrow
import com.lordeza.dhdealer.helper.HelperAPI
import com.lordeza.dhdealer.helper.HelperBottomNavigation
import com.lordeza.dhdealer.helper.HelperDate
import com.lordeza.dhdealer.helper.HelperFloatingButton
import com.lordeza.dhdealer.model.Card
import com.lordeza.dhdealer.model.Singleton
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Date

class PageSchedule: PageBaseBookings() {

    private val helperBottomNavigation = HelperBottomNavigation(this)
    private val helperFloatingButton = HelperFloatingButton(this)
    /**
     * Backing list given to AdapterBookingCard in setupRecycleView. It is cleared and refilled in
     * place, followed by notifyDataSetChanged, rather than replaced with a new list.
     */
    private val cards = ArrayList<Card>()
    /**
     * Every card received since the last resetData, across all pages. updateSession appends to it
     * and only resetData clears it, so the derived lists below are rebuilt from all pages loaded
     * so far.
     */
    private val cardsAll = ArrayList<Card>()
    /**
     * Derived lists, rebuilt from cardsAll on each response. One Card object can sit in several of
     * them: a booking that begins today and ends tomorrow is in cardsToday, cardsTodayDelivery,
     * cardsTomorrow and cardsTomorrowPickup.
     */
    private val cardsToday = ArrayList<Card>()
    private val cardsTodayDelivery = ArrayList<Card>()
    private val cardsTodayPickup = ArrayList<Card>()
    private val cardsTomorrow = ArrayList<Card>()
    private val cardsTomorrowDelivery = ArrayList<Card>()
    private val cardsTomorrowPickup = ArrayList<Card>()

    /**
     * The selection read by fetchDataToCard, actionNoMoreBooking and the service button counts. It
     * starts on Today with All, matching no button click yet.
     */
    private var currentTimelineButton = ScheduleButtonTimeline.Today
    private var currentServiceButton = ScheduleButtonService.All

    private fun isCurrentTimelineToday(): Boolean {
        return currentTimelineButton == ScheduleButtonTimeline.Today
    }

    // OVERRIDE BASE BOOKINGS --------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page_schedule)
        setupBasePage()
        // The loading card is shown until the first response rebuilds the list through fetchCard.
        cards.add(cardLoading)
        setupButtonListener()
        setupRecycleView()
        // The first page is requested here. Later pages come from apiScheduleResponse or from the
        // scroll listener.
        callAPISchedule()
        setupInfiniteScroll()
        setupSwipeContainer()
    }

    override fun triggerBranchChange(which: Int) {
        super.triggerBranchChange(which)
        val textViewBranch = findViewById<TextView>(R.id.text_view_branch)
        textViewBranch.text = Singleton.currentBranch.name
        // resetData bumps resets before the new request, so a pending response for the previous
        // branch fails the check in callAPISchedule's callback and is ignored.
        resetData()
        callAPISchedule()
    }
    //---------------------------------------------------------

    private fun setupBasePage() {
        setupBaseBookings(this, "ตารางส่ง-คืน")

        val textViewBranch = findViewById<TextView>(R.id.text_view_branch)
        textViewBranch.text = Singleton.currentBranch.name

        val navigationView = findViewById<BottomNavigationView>(R.id.navigationView)
        helperBottomNavigation.setupBottomNavigation(navigationView, R.id.navigation_schedule)

        val btnGo = findViewById<FloatingActionButton>(R.id.floating_action_button_go_to_spreadsheet)
        helperFloatingButton.setupGoToSpreadsheetPage(btnGo)

    }

    private fun setupRecycleView() {
        // The same layoutManager is read by setupInfiniteScroll to find the last completely
        // visible position.
        findViewById<RecyclerView>(R.id.rv_booking_card).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rv_booking_card).adapter = AdapterBookingCard(cards, Page.Schedule, this)
    }

    private fun setupInfiniteScroll() {
        findViewById<RecyclerView>(R.id.rv_booking_card).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Stops early when the lookup returns null, since the lines below use the view
                // without a null check.
                findViewById<RecyclerView>(R.id.rv_booking_card) ?: return

                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()

                // Acts only when the last adapter item is fully visible, no request is in flight
                // and state reports more pages. The last item is the footer card whenever
                // addFooter added one. Checking isCallingAPI keeps repeated scroll events from
                // requesting the same page twice.
                if (lastVisibleItemPosition == findViewById<RecyclerView>(R.id.rv_booking_card).adapter!!.itemCount - 1) {
                    if (!isCallingAPI) {
                        if (state == StateRecycleView.HasMore) {
                            nextPage()
                        }
                    }
                }
            }
        })
    }

    private fun setupSwipeContainer() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            // Starts over from page 1 for the current branch. resetData also stops the refresh
            // spinner before the request goes out.
            resetData()
            callAPISchedule()
        }
    }

    private fun setupButtonListener() {
        findViewById<Button>(R.id.button_today).setOnClickListener {
            setupButtonTimelineActive(findViewById<Button>(R.id.button_today))
            setupButtonTimelineInactive(findViewById<Button>(R.id.button_tomorrow))
            // The selection must be set before fetchCard, because updateButtonTitle and
            // fetchDataToCard read it. The service selection is kept across timeline changes.
            currentTimelineButton = ScheduleButtonTimeline.Today
            fetchCard()
        }

        findViewById<Button>(R.id.button_tomorrow).setOnClickListener {
            setupButtonTimelineActive(findViewById<Button>(R.id.button_tomorrow))
            setupButtonTimelineInactive(findViewById<Button>(R.id.button_today))
            currentTimelineButton = ScheduleButtonTimeline.Tomorrow
            fetchCard()
        }

        findViewById<Button>(R.id.button_all).setOnClickListener {
            setupButtonServiceActive(findViewById<Button>(R.id.button_all))
            setupButtonServiceInactive(findViewById<Button>(R.id.button_delivery))
            setupButtonServiceInactive(findViewById<Button>(R.id.button_pickup))
            currentServiceButton = ScheduleButtonService.All
            fetchCard()
        }

        findViewById<Button>(R.id.button_delivery).setOnClickListener {
            setupButtonServiceActive(findViewById<Button>(R.id.button_delivery))
            setupButtonServiceInactive(findViewById<Button>(R.id.button_all))
            setupButtonServiceInactive(findViewById<Button>(R.id.button_pickup))
            currentServiceButton = ScheduleButtonService.Delivery
            fetchCard()
        }

        findViewById<Button>(R.id.button_pickup).setOnClickListener {
            setupButtonServiceActive(findViewById<Button>(R.id.button_pickup))
            setupButtonServiceInactive(findViewById<Button>(R.id.button_all))
            setupButtonServiceInactive(findViewById<Button>(R.id.button_delivery))
            currentServiceButton = ScheduleButtonService.Pickup
            fetchCard()
        }
    }

    private fun setupButtonTimelineActive(button: Button) {
        button.setTextColor(resources.getColor(R.color.white, null))
        button.setBackgroundColor(resources.getColor(R.color.pageBookingDetailsTextMain, null))
    }

    private fun setupButtonTimelineInactive(button: Button) {
        button.setTextColor(resources.getColor(R.color.pageBookingDetailsTextSub, null))
        button.setBackgroundColor(resources.getColor(R.color.pageBookingDetailsHeaderBackground, null))
    }

    /**
     * Service buttons change only text colour, while the timeline buttons above also change
     * background.
     */
    private fun setupButtonServiceActive(button: Button) {
        button.setTextColor(resources.getColor(R.color.pageBookingDetailsTextMain, null))
    }

    private fun setupButtonServiceInactive(button: Button) {
        button.setTextColor(resources.getColor(R.color.pageBookingDetailsTextSub, null))
    }

    /**
     * Example: with three cards in cardsToday and Today selected, the today button shows its title
     * followed by " (3)", and the service buttons show today's counts. A zero count shows the bare
     * title.
     */
    private fun updateButtonTitle() {
        findViewById<Button>(R.id.button_today).text = addNumberOnButtonTitle(ScheduleButtonTimeline.Today)
        findViewById<Button>(R.id.button_tomorrow).text = addNumberOnButtonTitle(ScheduleButtonTimeline.Tomorrow)
        findViewById<Button>(R.id.button_all).text = addNumberOnButtonTitle(ScheduleButtonService.All)
        findViewById<Button>(R.id.button_delivery).text = addNumberOnButtonTitle(ScheduleButtonService.Delivery)
        findViewById<Button>(R.id.button_pickup).text = addNumberOnButtonTitle(ScheduleButtonService.Pickup)
    }

    /**
     * The parameter holds one page of new cards. Only cardsAll grows; the six derived lists are
     * cleared and rebuilt from every page so far, which keeps them sorted across page boundaries.
     */
    private fun updateSession(card: List<Card>) {
        cardsToday.clear()
        cardsTodayDelivery.clear()
        cardsTodayPickup.clear()
        cardsTomorrow.clear()
        cardsTomorrowDelivery.clear()
        cardsTomorrowPickup.clear()

        for (newCard in card)
            cardsAll.add(newCard)

        // cardsAll_HasBooking
        val cardsAllServiceOnly = cardsAll.filter {
            // Cards without a booking are left out of every day and service list. The !! calls
            // below rely on this filter.
            it.booking != null
        }

        // cardsToday
        val cardsTodayUnsorted = cardsAllServiceOnly.filter {
            // A booking counts for today if it either begins or ends today.
            it.booking!!.bookingBegin.isToday() || it.booking!!.bookingEnd.isToday()
        }
        // The sort key is the begin time when the booking begins today, otherwise its end time.
        // Example: a delivery at 14:00 sorts after the 09:00 pickup of a booking that began
        // yesterday.
        cardsToday.addAll(cardsTodayUnsorted.sortedBy { if (it.booking!!.bookingBegin.isToday()) it.booking!!.bookingBegin else it.booking!!.bookingEnd })

        // cardsTomorrow
        val cardsTomorrowUnsorted = cardsAllServiceOnly.filter {
            it.booking!!.bookingBegin.isTomorrow() || it.booking!!.bookingEnd.isTomorrow()
        }
        // Same key rule for tomorrow. A booking that begins today at 10:00 and ends tomorrow at
        // 08:00 sorts here by its 08:00 end.
        cardsTomorrow.addAll(cardsTomorrowUnsorted.sortedBy { if (it.booking!!.bookingBegin.isTomorrow()) it.booking!!.bookingBegin else it.booking!!.bookingEnd })

        // cardsToday_delivery
        val cardsTodayDeliveryUnsorted = cardsToday.filter {
            // Delivery means the booking begins on that day and pickup means it ends on that day.
            // A booking that begins and ends today is in both lists.
            it.booking!!.bookingBegin.isToday()
        }
        cardsTodayDelivery.addAll(cardsTodayDeliveryUnsorted.sortedBy { it.booking!!.bookingBegin })

        // cardsToday_pickup
        val cardsTodayPickupUnsorted = cardsToday.filter {
            it.booking!!.bookingEnd.isToday()
        }
        cardsTodayPickup.addAll(cardsTodayPickupUnsorted.sortedBy { it.booking!!.bookingEnd })

        // cardsTomorrow_delivery
        val cardsTomorrowDeliveryUnsorted = cardsTomorrow.filter {
            it.booking!!.bookingBegin.isTomorrow()
        }
        cardsTomorrowDelivery.addAll(cardsTomorrowDeliveryUnsorted.sortedBy { it.booking!!.bookingBegin })

        // cardsTomorrow_pickup
        val cardsTomorrowPickupUnsorted = cardsTomorrow.filter {
            it.booking!!.bookingEnd.isTomorrow()
        }
        cardsTomorrowPickup.addAll(cardsTomorrowPickupUnsorted.sortedBy { it.booking!!.bookingEnd })
    }

    /**
     * Timeline overload: the count is the size of that day's full list, whatever service is
     * selected.
     */
    private fun addNumberOnButtonTitle(scheduleTimeline: ScheduleButtonTimeline): String {
        val title = scheduleTimeline.title

        val numberCard: Int = when(scheduleTimeline) {
            ScheduleButtonTimeline.Today -> {
                cardsToday.size
            }
            ScheduleButtonTimeline.Tomorrow -> {
                cardsTomorrow.size
            }
        }

        return if (numberCard > 0) {
            "$title ($numberCard)"
        } else {
            title
        }
    }

    /**
     * Service overload: the count comes from the currently selected day, so these titles change
     * when the timeline button changes.
     */
    private fun addNumberOnButtonTitle(scheduleService: ScheduleButtonService): String {
        val title = scheduleService.title

        val numberCard: Int = when(scheduleService) {
            ScheduleButtonService.All -> {
                if (isCurrentTimelineToday()) cardsToday.size else cardsTomorrow.size
            }
            ScheduleButtonService.Delivery -> {
                if (isCurrentTimelineToday()) cardsTodayDelivery.size else cardsTomorrowDelivery.size
            }
            ScheduleButtonService.Pickup -> {
                if (isCurrentTimelineToday()) cardsTodayPickup.size else cardsTomorrowPickup.size
            }
        }

        return if (numberCard > 0) {
            "$title ($numberCard)"
        } else {
            title
        }
    }

    /**
     * Rebuilds cards from the list for the selected day and service, and sets each card's two
     * field backgrounds. The blue rounded drawable marks a date on the selected day; the
     * text-field drawable is used otherwise. Cards are shared between lists, so the colours are
     * reassigned on every call instead of being kept from an earlier selection.
     */
    private fun fetchDataToCard() {
        cards.clear()
        if (isCurrentTimelineToday()) {
            when (currentServiceButton) {
                ScheduleButtonService.All -> {
                    for (card in cardsToday) {
                        card.booking?.let {
                            // Under All both fields can be blue, as for a booking that begins and
                            // ends today.
                            card.backgroundColorTextViewDelivery = backgroundColorToday(it.bookingBegin)
                            card.backgroundColorTextViewPickup = backgroundColorToday(it.bookingEnd)
                        }
                        cards.add(card)
                    }
                }
                ScheduleButtonService.Delivery -> {
                    for (card in cardsTodayDelivery) {
                        card.booking?.let {
                            card.backgroundColorTextViewDelivery = backgroundColorToday(it.bookingBegin)
                            // In the Delivery view the pickup field stays plain, even when the
                            // booking also ends today.
                            card.backgroundColorTextViewPickup = R.drawable.relative_layout_text_field
                        }
                        cards.add(card)
                    }
                }
                ScheduleButtonService.Pickup -> {
                    for (card in cardsTodayPickup) {
                        card.booking?.let {
                            card.backgroundColorTextViewDelivery = R.drawable.relative_layout_text_field
                            card.backgroundColorTextViewPickup = backgroundColorToday(it.bookingEnd)
                        }
                        cards.add(card)
                    }
                }
            }
        } else {
            when (currentServiceButton) {
                ScheduleButtonService.All -> {
                    for (card in cardsTomorrow) {
                        card.booking?.let {
                            card.backgroundColorTextViewDelivery = backgroundColorTomorrow(it.bookingBegin)
                            card.backgroundColorTextViewPickup = backgroundColorTomorrow(it.bookingEnd)
                        }
                        cards.add(card)
                    }
                }
                ScheduleButtonService.Delivery -> {
                    for (card in cardsTomorrowDelivery) {
                        card.booking?.let {
                            card.backgroundColorTextViewDelivery = backgroundColorTomorrow(it.bookingBegin)
                            card.backgroundColorTextViewPickup = R.drawable.relative_layout_text_field
                        }
                        cards.add(card)
                    }
                }
                ScheduleButtonService.Pickup -> {
                    for (card in cardsTomorrowPickup) {
                        card.booking?.let {
                            card.backgroundColorTextViewDelivery = R.drawable.relative_layout_text_field
                            card.backgroundColorTextViewPickup = backgroundColorTomorrow(it.bookingEnd)
                        }
                        cards.add(card)
                    }
                }
            }
        }
    }

    /**
     * Appends the footer for state: a loading card while pages remain, and the not-found card when
     * nothing was found. For NoMoreBooking the choice is left to actionNoMoreBooking. Other
     * states, such as Refreshing, add no footer.
     */
    private fun addFooter() {
        when (state) {
            StateRecycleView.HasMore -> {
                cards.add(cardLoading)
            }
            StateRecycleView.NoMoreBooking -> {
                actionNoMoreBooking()
            }
            StateRecycleView.NoBookingFound -> {
                cards.add(cardBookingNotFound)
            }
            else -> { }
        }
    }

    /**
     * The server may return bookings while the selected list is still empty, for example
     * tomorrow's pickups when every booking ends today. So the footer depends on the selected
     * list's size: the end-of-list card when it has cards, the not-found card when it is empty.
     */
    private fun actionNoMoreBooking() {
        if (isCurrentTimelineToday()) {
            when (currentServiceButton) {
                ScheduleButtonService.All -> {
                    if (cardsToday.size > 0) {
                        cards.add(cardNoMoreBooking)
                    } else {
                        cards.add(cardBookingNotFound)
                    }
                }
                ScheduleButtonService.Delivery -> {
                    if (cardsTodayDelivery.size > 0) {
                        cards.add(cardNoMoreBooking)
                    } else {
                        cards.add(cardBookingNotFound)
                    }
                }
                ScheduleButtonService.Pickup -> {
                    if (cardsTodayPickup.size > 0) {
                        cards.add(cardNoMoreBooking)
                    } else {
                        cards.add(cardBookingNotFound)
                    }
                }
            }
        } else {
            when (currentServiceButton) {
                ScheduleButtonService.All -> {
                    if (cardsTomorrow.size > 0) {
                        cards.add(cardNoMoreBooking)
                    } else {
                        cards.add(cardBookingNotFound)
                    }
                }
                ScheduleButtonService.Delivery -> {
                    if (cardsTomorrowDelivery.size > 0) {
                        cards.add(cardNoMoreBooking)
                    } else {
                        cards.add(cardBookingNotFound)
                    }
                }
                ScheduleButtonService.Pickup -> {
                    if (cardsTomorrowPickup.size > 0) {
                        cards.add(cardNoMoreBooking)
                    } else {
                        cards.add(cardBookingNotFound)
                    }
                }
            }
        }
    }

    /**
     * Returns the page to its starting point: page 1, no cards received, only the loading card
     * shown, and state Refreshing. The derived lists are rebuilt by updateSession when the next
     * response arrives.
     */
    private fun resetData() {
        page = 1
        // Incrementing resets makes any response to an earlier request fail the resetsAtCall check
        // in callAPISchedule, so old pages are not appended to the cleared cardsAll.
        resets += 1
        cards.clear()
        cardsAll.clear()
        cards.add(cardLoading)
        state = StateRecycleView.Refreshing
        findViewById<RecyclerView>(R.id.rv_booking_card).adapter?.notifyDataSetChanged()
        updateButtonTitle()
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
    }

    /**
     * The counter is raised before the request, so getPath builds the query for the new page.
     */
    private fun nextPage() {
        page += 1
        callAPISchedule()
    }

    /**
     * Order matters. Titles are updated first, then cards is rebuilt from the selection, then the
     * footer goes after the cards, then a single notifyDataSetChanged covers the whole list.
     */
    private fun fetchCard() {
        updateButtonTitle()
        fetchDataToCard()
        addFooter()
        findViewById<RecyclerView>(R.id.rv_booking_card).adapter?.notifyDataSetChanged()
    }

    // Color -------------------------------------------

    private fun backgroundColorToday(date: Date): Int {
        // Example: with Today selected, a booking that begins today and ends tomorrow gets a blue
        // delivery field and a plain pickup field.
        return if (date.isToday()) {
            R.drawable.rectangle_rounded_corners_blue
        } else {
            R.drawable.relative_layout_text_field
        }
    }

    private fun backgroundColorTomorrow(date: Date): Int {
        return if (date.isTomorrow()) {
            R.drawable.rectangle_rounded_corners_blue
        } else {
            R.drawable.relative_layout_text_field
        }
    }

    // API ---------------------------------------------

    private fun getPath(): String {

        // The query covers the start of today to the end of tomorrow, the two days the buttons can
        // show.
        val fromDate = HelperDate().currentDate().begin()
        val toDate   = HelperDate().tomorrow().end()

        // Example for page 2 with a branch selected: the query holds the page, begin, end and two
        // ascending order parameters, followed by "&branch=" and the branch id.
        var path = "/api/v2/bookings?page=$page"
        path += "&booking_begin=$fromDate"
        path += "&booking_end=$toDate"
        path += "&order[booking_begin]=ASC"
        path += "&order[booking_end]=ASC"

        if (Singleton.isSelectedBranch()) {
            path += "&branch=${Singleton.currentBranch.id}"
        }

        return path
    }

    private fun callAPISchedule() {
        // Set before the request so the scroll listener does not start another one. It is cleared
        // in apiScheduleResponse.
        isCallingAPI = true
        HelperAPI().setupBaseAPI()
        // Captures the reset counter when the request is sent. If resetData runs before the
        // response arrives, the counts differ and the result is ignored.
        val resetsAtCall = resets
        Fuel.get(getPath()).responseJson { _, _, result ->
            if (resetsAtCall == resets) apiScheduleResponse(result)
        }
    }

    /**
     * Handles one page. Cards are parsed, then updateState receives the card count held before
     * this page and the size of this page, then the lists are rebuilt and shown.
     */
    private fun apiScheduleResponse(result: Result<FuelJson, FuelError>) {
        try {
            val newCards = cardsFromJson(result)
            updateState(cardsAll.size, newCards.size)
            updateSession(newCards)
            fetchCard()
            isCallingAPI = false
            // While state is HasMore the next page is requested straight away, so pages keep
            // loading one after another until state changes or an exception occurs. The scroll
            // listener can also start a request when none is in flight.
            if (state == StateRecycleView.HasMore) {
                nextPage()
            }
        } catch (e:Exception) {
            // An exception from parsing, updating state or rebuilding the lists shows its message
            // as a toast. No further page is requested until the next scroll to the footer, which
            // asks for the same page again.
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            page -= 1
            isCallingAPI = false
        }
    }

}
