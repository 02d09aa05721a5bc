/*
 * Shows a paged list of booking notifications fetched from the server. It loads more pages as the
 * user scrolls to the end, and starts over on swipe-to-refresh or a branch change. Each response
 * is parsed into cards that build up in cardsNotification. fetchCardsDisplay then copies them into
 * cardsDisplay, the list the RecyclerView adapter reads, and adds one footer card chosen by the
 * current state. The inherited page, state, isCallingAPI and resets fields link the steps:
 * isCallingAPI blocks overlapping page loads, and resets lets a reset ignore responses to requests
 * sent before it.
 */
package com.lordeza.dhdealer.controller

import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.CardType
import com.lordeza.dhdealer.enums.StateRecycleView
import com.lordeza.dhdealer.helper.HelperAPI
import com.lordeza.dhdealer.helper.HelperBottomNavigation
import com.lordeza.dhdealer.helper.HelperFloatingButton
import com.lordeza.dhdealer.model.CardNotification
import com.lordeza.dhdealer.model.Singleton
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import android.os.Bundle

class PageNotification : PageBaseBookings() {
    private val helperBottomNavigation = HelperBottomNavigation(this)
    private val helperFloatingButton = HelperFloatingButton(this)
    private var cardsNotification = mutableListOf<CardNotification>() // Fetched cards
    /**
     * The adapter is given this same list object, so it is only cleared and refilled and never
     * reassigned. A new list would leave the adapter showing the old one.
     */
    private var cardsDisplay = mutableListOf<CardNotification>() // Fetched cards including footer (e.g. loading)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page_notification)
        setupBasePage()
        // The loading footer is added before the adapter is attached, so the list shows a loading
        // card until the first page arrives.
        cardsDisplay.add(getCardNotificationLoading())
        setupRecycleView()
        callAPINotification()
        setupInfiniteScroll()
        setupSwipeContainer()
    }

    /**
     * A new branch changes the branch parameter in getPath, so the loaded pages are dropped and
     * fetching restarts from page 1.
     */
    override fun triggerBranchChange(which: Int) {
        super.triggerBranchChange(which)
        val textViewBranch = findViewById<TextView>(R.id.text_view_branch)
        textViewBranch.text = Singleton.currentBranch.name
        resetData()
        callAPINotification()
    }

    // Setup
    private fun setupBasePage() {
        setupBaseBookings(
            this,
            "การแจ้งเตือน"
        )
        val textViewBranch = findViewById<TextView>(R.id.text_view_branch)
        textViewBranch.text = Singleton.currentBranch.name

        // Navigation
        val navigationView = findViewById<BottomNavigationView>(R.id.navigationView)
        helperBottomNavigation.setupBottomNavigation(navigationView, R.id.navigation_notification)

        // Floating button
        val floatingActionButton =
            findViewById<FloatingActionButton>(R.id.floating_action_button_go_to_spreadsheet)
        helperFloatingButton.setupGoToSpreadsheetPage(floatingActionButton)
    }

    private fun setupRecycleView() {
        val recyclerView: RecyclerView = findViewById(R.id.rv_booking_card)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = AdapterBookingNotificationCard(cardsDisplay, this)
    }

    private fun setupInfiniteScroll() {
        val recyclerView: RecyclerView = findViewById(R.id.rv_booking_card)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener()
        {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
            {
                super.onScrolled(recyclerView, dx, dy)
                if (findViewById<RecyclerView>(R.id.rv_booking_card) != null) {
                    // The last adapter item is the footer. With 20 cards plus a footer (21 items),
                    // the next page loads once position 20 is completely visible, no call is in
                    // flight and the state is HasMore.
                    val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    if (lastVisibleItemPosition == findViewById<RecyclerView>(R.id.rv_booking_card).adapter!!.itemCount - 1 &&
                        !isCallingAPI &&
                        state == StateRecycleView.HasMore
                    ) {
                        loadNextPage()
                    }
                }
            }
        })
    }

    private fun setupSwipeContainer() {
        val swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        swipeContainer.setOnRefreshListener {
            // The reset comes first, so the request sent next is for page 1 and carries the new
            // resets count.
            resetData()
            callAPINotification()
        }
    }

    // Data

    private fun cardsNotificationFromJson(
        result: Result<FuelJson, FuelError>
    ): MutableList<CardNotification> {
        // result.get() throws the FuelError when the request failed, and a missing "data" array
        // also throws. Both are caught in apiNotificationResponse.
        val data = result.get().obj().getJSONArray("data")
        val cards = mutableListOf<CardNotification>()
        for (idx in 0 until data.length()) {
            val item = data.getJSONObject(idx)
            val card = CardNotification(item, CardType.Booking)
            cards.add(card)
        }
        return cards
    }

    private fun fetchCardsDisplay() {
        // The display list is rebuilt from scratch each time, so exactly one footer ends up after
        // the cards.
        cardsDisplay.clear()
        for (card in cardsNotification) {
            cardsDisplay.add(card)
        }
        addFooter()
        val recyclerView = findViewById<RecyclerView>(R.id.rv_booking_card)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun addFooter() {
        // Each listed state adds one footer card; any other state, such as Refreshing, adds none.
        when(state) {
            StateRecycleView.HasMore ->
                cardsDisplay.add(getCardNotificationLoading())
            StateRecycleView.NoMoreBooking ->
                cardsDisplay.add(getCardNotificationNoMoreBooking())
            StateRecycleView.NoBookingFound ->
                cardsDisplay.add(getCardNotificationBookingNotFound())
            else -> {}
        }
    }

    // API

    private fun getPath(): String {
        // For page 2 with a selected branch whose id is 5, this gives
        // "/api/v2/booking_notifications?page=2&branch=5". With no branch selected, the branch
        // parameter is left out.
        var path = "/api/v2/booking_notifications?page=${page}"
        if (Singleton.isSelectedBranch()) path += "&branch=${Singleton.currentBranch.id}"
        return path
    }

    private fun callAPINotification() {
        this.isCallingAPI = true
        HelperAPI().setupBaseAPI()
        // For example, if 3 is captured here and the user then swipes to refresh, resets becomes
        // 4. When this older response arrives it is ignored, because 3 does not equal 4.
        val resetsAtCall = resets
        Fuel.get(getPath())
            .responseJson { _ /*request*/, _ /*response*/, result ->
                if (resetsAtCall == resets) apiNotificationResponse(result)
            }
    }

    private fun apiNotificationResponse(result: Result<FuelJson, FuelError>) {
        try {
            val newCardsNotification = cardsNotificationFromJson(result)
            // The old count is read before the new cards are appended, so updateState gets the
            // total from before this page plus this page's size. fetchCardsDisplay then picks the
            // footer from the resulting state.
            updateState(cardsNotification.count(), newCardsNotification.count())
            for (item in newCardsNotification) cardsNotification.add(item)
            fetchCardsDisplay()
            this.isCallingAPI = false
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            // The next scroll to the footer asks for the same page again.
            page--
            this.isCallingAPI = false
        }
    }

    private fun loadNextPage() {
        // The page number is raised before the request so getPath asks for the next page. A failed
        // response lowers it again.
        page++
        callAPINotification()
    }

    private fun resetData() {
        page = 1
        // Raising resets makes any response still in flight from before the reset fail the check
        // in callAPINotification's callback.
        resets += 1
        cardsNotification.clear()
        cardsDisplay.clear()
        cardsDisplay.add(getCardNotificationLoading())
        // Refreshing is not HasMore, so scrolling cannot start a page load while page 1 is being
        // fetched.
        state = StateRecycleView.Refreshing
        val recyclerView = findViewById<RecyclerView>(R.id.rv_booking_card)
        recyclerView.adapter?.notifyDataSetChanged()
        val swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // The swipe spinner stops at once; the loading footer shows progress instead.
        swipeContainer.isRefreshing = false
    }
}
