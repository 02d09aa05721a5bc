/*
 * Shows pending bookings as cards in a RecyclerView, split between a Today tab and a Previous tab,
 * and loads them page by page from the bookings API. Each JSON reply becomes a batch of cards. The
 * whole batch is appended to cardsPrevious, and the cards created today are also appended to
 * cardsToday. fetchCards then rebuilds the shared cards list from the active tab's list plus one
 * footer card chosen from the inherited state. Scrolling to the footer, an empty visible tab, a
 * swipe-down and a branch change all end in callAPIPending, while resetData clears every list and
 * bumps resets so that replies to older requests are dropped.
 */
package com.lordeza.dhdealer.controller

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.Page
import com.lordeza.dhdealer.enums.PendingButton
import com.lordeza.dhdealer.enums.StateRecycleView
import com.lordeza.dhdealer.extension.isToday
import com.lordeza.dhdealer.helper.HelperAPI
import com.lordeza.dhdealer.helper.HelperBottomNavigation
import com.lordeza.dhdealer.helper.HelperFloatingButton
import com.lordeza.dhdealer.model.Card
import com.lordeza.dhdealer.model.Singleton
import com.github.javiersantos.appupdater.AppUpdater
import com.github.javiersantos.appupdater.enums.Display
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

class PagePending : PageBaseBookings() {

    private val helperBottomNavigation = HelperBottomNavigation(this)
    private val helperFloatingButton = HelperFloatingButton(this)

    /**
     * The list handed to AdapterBookingCard. It is cleared and refilled in place rather than
     * reassigned, and it ends with at most one footer card.
     */
    private var cards : MutableList<Card> = mutableListOf()
    /**
     * Cards from all loaded pages whose booking is non-null and was created today, kept in reply
     * order.
     */
    private var cardsToday : MutableList<Card> = mutableListOf()
    /**
     * Every card from every loaded page, whatever its date; the Previous tab and its count read
     * this list.
     */
    private var cardsPrevious : MutableList<Card> = mutableListOf()
    /**
     * Picks which of the two lists fetchDataToCards copies into cards.
     */
    private var currentButton = PendingButton.Today

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the Google Play update check repeats each time the page comes
        // back to the foreground; setCancelable(false) stops the dialog from being dismissed by
        // back or an outside touch.
        setupAppUpdater()
    }

    // Activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_page_pending)

        // Setup
        setupBasePage()
        // Today starts as the active tab, which matches the initial value of currentButton.
        setupButtonActive(findViewById(R.id.button_today), findViewById(R.id.view_line_today))
        setupButtonInactive(findViewById(R.id.button_previous), findViewById(R.id.view_line_all))
        // Until the first reply arrives, the list holds only the loading card, so the page shows a
        // loader instead of an empty list.
        cards.add(cardLoading)
        setupButtonListener()
        setupRecycleView()
        // callAPIPending sets isCallingAPI before the scroll listener is attached, so scrolling
        // during the first load cannot send a second request.
        callAPIPending()
        setupInfiniteScroll()
        setupSwipeContainer()
    }

    // BaseBooking
    override fun triggerBranchChange(which: Int) {
        super.triggerBranchChange(which)

        findViewById<TextView>(R.id.text_view_branch).text = Singleton.currentBranch.name

        // The loaded pages were filtered by the old branch in path, so everything is cleared and
        // page 1 is requested again.
        resetData()
        callAPIPending()
    }

    private fun setupBasePage() {
        setupBaseBookings(this, "รายการรอยืนยัน")

        findViewById<TextView>(R.id.text_view_branch).text = Singleton.currentBranch.name
        helperBottomNavigation.setupBottomNavigation(findViewById(R.id.navigationView),
            R.id.navigation_pending)
        helperFloatingButton.setupGoToSpreadsheetPage(findViewById(R.id.floating_action_button_go_to_spreadsheet))
    }

    // Function
    private fun setupAppUpdater() {
        AppUpdater(this)
            .setDisplay(Display.DIALOG)
            .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
            .setCancelable(false)
            .setButtonDismiss("")
            .setButtonDoNotShowAgain("")
            .start()
    }

    private fun setupRecycleView() {
        findViewById<RecyclerView>(R.id.rv_booking_card).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rv_booking_card).adapter = AdapterBookingCard(cards, Page.Pending, this)
    }

    private fun setupInfiniteScroll() {
        findViewById<RecyclerView>(R.id.rv_booking_card)
            .addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    findViewById<RecyclerView>(R.id.rv_booking_card)?.apply {
                        val position = this@PagePending.layoutManager.findLastCompletelyVisibleItemPosition()
                        val numItems = this@PagePending.findViewById<RecyclerView>(R.id.rv_booking_card).adapter!!.itemCount

                        // More is loaded only when the last item (the footer) is fully visible, no
                        // request is in flight and state is HasMore; with 20 cards plus the
                        // footer, numItems is 21 and loading starts once position reaches 20.
                        if (position == numItems - 1 && !isCallingAPI && state == StateRecycleView.HasMore) {
                            loadNextPage()
                        }
                    }
                }
            })
    }

    private fun setupSwipeContainer() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_container)
            .setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // resetData runs first so the request asks for page 1 and any reply still
                    // pending from before is ignored.
                    resetData()
                    callAPIPending()
                }
            })
    }

    private fun setupButtonTitle() {
        findViewById<Button>(R.id.button_today).apply {
            text = addNumberOnButtonTitle(PendingButton.Today)
        }

        findViewById<Button>(R.id.button_previous).apply {
            text = addNumberOnButtonTitle(PendingButton.Previous)
        }
    }

    private fun setupButtonListener() {
        findViewById<Button>(R.id.button_previous)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    setupButtonActive(findViewById(R.id.button_previous), findViewById(R.id.view_line_all))
                    setupButtonInactive(findViewById(R.id.button_today), findViewById(R.id.view_line_today))
                    currentButton = PendingButton.Previous
                    fetchCards()
                }
            })

        findViewById<Button>(R.id.button_today)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    setupButtonActive(findViewById(R.id.button_today), findViewById(R.id.view_line_today))
                    setupButtonInactive(findViewById(R.id.button_previous), findViewById(R.id.view_line_all))
                    currentButton = PendingButton.Today
                    fetchCards()
                }
            })
    }

    private fun setupButtonActive(button: Button, view: View) {
        button.setTextColor(resources.getColor(R.color.white, null))
        button.setBackgroundColor(resources.getColor(R.color.pageBookingDetailsTextMain, null))
        view.setBackgroundColor(resources.getColor(R.color.pageBookingDetailsTextMain, null))
    }

    private fun setupButtonInactive(button: Button, view: View) {
        button.setTextColor(resources.getColor(R.color.pageBookingDetailsTextSub, null))
        button.setBackgroundColor(resources.getColor(R.color.pageBookingDetailsHeaderBackground, null))
        view.setBackgroundColor(resources.getColor(R.color.white, null))
    }

    private fun updateSession(tempCard: List<Card>) {
        // The whole batch goes to cardsPrevious, and only cards with a booking whose createdAt
        // isToday() are also added to cardsToday.
        for (card in tempCard) {
            cardsPrevious.add(card)
        }

        tempCard.filter {
            it.booking != null
        }.filter {
            it.booking!!.createdAt.isToday()
        }.forEach {
            cardsToday.add(it)
        }
    }

    private fun resetData() {
        page = 1
        // Bumps the counter that callAPIPending captures, so a reply to a request sent before this
        // reset fails the resetsAtCall check and is discarded.
        resets += 1
        cardsPrevious.clear()
        cardsToday.clear()
        cards.clear()
        cards.add(cardLoading)
        state = StateRecycleView.Refreshing
        findViewById<RecyclerView>(R.id.rv_booking_card).adapter?.notifyDataSetChanged()
        // The titles are redrawn from the emptied lists, so the counts disappear until new data
        // arrives.
        setupButtonTitle()
        // Stops the swipe spinner right away; the loading card stands in for it while the new
        // request runs.
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
    }

    /**
     * The order matters: the titles read both lists, fetchDataToCards refills cards from the
     * active one, addFooter appends after those cards, and only then is the adapter told that the
     * data changed.
     */
    private fun fetchCards() {
        setupButtonTitle()
        fetchDataToCards()
        addFooter()
        findViewById<RecyclerView>(R.id.rv_booking_card).adapter?.notifyDataSetChanged()
    }

    private fun fetchDataToCards() {
        cards.clear()

        when (currentButton) {
            PendingButton.Today -> {
                cardsToday.forEach {
                    cards.add(it)
                }
            }
            PendingButton.Previous -> {
                cardsPrevious.forEach {
                    cards.add(it)
                }
            }
            else -> {}
        }
    }

    private fun addFooter() {
        when (state) {
            StateRecycleView.HasMore -> cards.add(cardLoading)
            // An end marker is shown only if the active tab has cards; otherwise the not-found
            // card is shown.
            StateRecycleView.NoMoreBooking -> {
                actionNoMoreBooking()
            }
            // The not-found card is added whichever tab is active.
            StateRecycleView.NoBookingFound -> cards.add(cardBookingNotFound)
            else -> {}
        }
    }

    private fun actionNoMoreBooking() {
        when (currentButton) {
            PendingButton.Today -> {
                if (cardsToday.size > 0) {
                    cards.add(cardNoMoreBooking)
                } else {
                    cards.add(cardBookingNotFound)
                }
            }
            PendingButton.Previous -> {
                if (cardsPrevious.size > 0) {
                    cards.add(cardNoMoreBooking)
                } else {
                    cards.add(cardBookingNotFound)
                }
            }
            else -> {}
        }
    }

    private fun addNumberOnButtonTitle(buttonKind: PendingButton) : String {
        val title = buttonKind.title
        val numberCards = when (buttonKind) {
            PendingButton.Today -> {
                cardsToday.size
            }
            PendingButton.Previous -> {
                cardsPrevious.size
            }
        }

        // With 3 cards in cardsToday, Today's label becomes its enum title followed by " (3)";
        // with 0 cards the bare title is used.
        return if (numberCards > 0) "$title ($numberCards)" else title
    }

    /*
        =========================
        API
        =========================
     */
    private fun loadNextPage() {
        // page is advanced before the request so that path asks for the next page;
        // apiPendingResponse steps it back if the reply cannot be handled.
        page += 1
        callAPIPending()
    }

    private val path: String
        get() {
            // With page 2 and branch 5 selected, this gives
            // "/api/v2/bookings?page=2&current_state=pending&order[created_at]=DESC&branch=5".
            // Newest first puts today's bookings on the earliest pages.
            var p = "/api/v2/bookings?page=${page}"
            p += "&current_state=pending"
            p += "&order[created_at]=DESC"
            // Without a selected branch, the query carries no branch parameter at all.
            if (Singleton.isSelectedBranch()) {
                p += "&branch=${Singleton.currentBranch.id}"
            }
            return p
        }

    private fun callAPIPending() {
        isCallingAPI = true

        HelperAPI().setupBaseAPI()
        // Snapshot of resets that the callback compares against, so replies to requests made
        // before a swipe, reset or branch change never touch the lists.
        val resetsAtCall = resets
        Fuel.get(path).responseJson { _, _, result ->
            if (resetsAtCall == resets) apiPendingResponse(result)
        }
    }

    private fun apiPendingResponse(result : Result<FuelJson, FuelError>) {
        try {
            // If cardsFromJson or any later step throws, the catch below runs instead.
            val tempCards : List<Card> = cardsFromJson(result)
            // This runs before updateSession, so it receives the count loaded before this page
            // along with the new batch size; it also runs before fetchCards, whose addFooter reads
            // state.
            updateState(cardsPrevious.size, tempCards.size)
            updateSession(tempCards)
            fetchCards()
            isCallingAPI = false

            // If the active tab has no cards yet, only the footer is in the list and there is
            // nothing to scroll, so the next page is fetched at once. For example, on Today, a
            // page of 20 bookings all created earlier leaves only the loading card, and page 2 is
            // requested.
            if (cards.size == 1 && state == StateRecycleView.HasMore) loadNextPage()
        } catch (exception : Exception) {
            // The exception message is shown as a short toast.
            Toast.makeText(this, exception.message, Toast.LENGTH_SHORT).show()
            // The next scroll to the footer asks for the same page again.
            page -= 1
            isCallingAPI = false
        }
    }
}
