/*
 * Shared base for booking list pages, holding the list's layout manager, page counter, placeholder
 * cards and paging state. setupBaseBookings must run before layoutManager is read, because that
 * field is lateinit. Subclasses turn each API reply into booking cards with cardsFromJson and then
 * call updateState with the list size and the batch size to decide which placeholder ends the
 * list.
 */
package com.lordeza.dhdealer.controller

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

import com.lordeza.dhdealer.enums.CardType
import com.lordeza.dhdealer.enums.StateRecycleView
import com.lordeza.dhdealer.model.Card
import com.lordeza.dhdealer.model.CardNotification
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result

open class PageBaseBookings : PageBaseMenu() {

    lateinit var layoutManager: LinearLayoutManager
    var page = 1

    /**
     * These Card placeholders are single shared instances, whereas the getCardNotification
     * functions build a new instance on each call.
     */
    val cardLoading = Card(null, CardType.Loading)
    val cardNoMoreBooking = Card(null, CardType.End)
    val cardBookingNotFound = Card(null, CardType.NotFound)

    fun getCardNotificationLoading() = CardNotification(null, CardType.Loading)
    fun getCardNotificationNoMoreBooking() = CardNotification(null, CardType.End)
    fun getCardNotificationBookingNotFound() = CardNotification(null, CardType.NotFound)

    var state: StateRecycleView = StateRecycleView.Start
    /**
     * Starts true, so the page counts as mid-request until a subclass clears it.
     */
    var isCallingAPI = true

    /**
     * Counts the resets of the list. A reply to a request sent before the latest reset belongs to
     * the old list, so it is dropped.
     */
    var resets = 0

    fun setupBaseBookings(context: Context, title: String) {
        layoutManager = LinearLayoutManager(context)
        setupBaseMenu(context, title)
    }

    /**
     * result.get() throws when the request failed, so callers must only pass successful results.
     * Each entry of data.bookings becomes one Booking card, in order.
     */
    fun cardsFromJson(result: Result<FuelJson, FuelError>) : List<Card>{
        val array = mutableListOf<Card>()
        val data = result.get().obj().getJSONObject("data")
        val bookings = data.getJSONArray("bookings")
        val bookingsSize = bookings.length()
        for (i in 0 until bookingsSize){
            val json = bookings.getJSONObject(i)
            array.add(Card(json, CardType.Booking))
        }
        return array
    }

    // A batch that is not a multiple of 10 is taken as the last one
    fun updateState(totalCurrentCard : Int , totalNewCards : Int){
        // Examples: 0 current and 0 new gives NoBookingFound; 20 current and 0 new gives
        // NoMoreBooking; 7 new gives NoMoreBooking; 10 new gives HasMore.
        state = when {
            (totalCurrentCard == 0 && totalNewCards == 0) -> StateRecycleView.NoBookingFound
            (totalCurrentCard > 0 && totalNewCards == 0) -> StateRecycleView.NoMoreBooking
            (totalNewCards % 10 != 0) -> StateRecycleView.NoMoreBooking
            else -> StateRecycleView.HasMore
        }
    }

}
