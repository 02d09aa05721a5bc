/*
 * Drives a RecyclerView of booking notifications in which each CardNotification's type picks one
 * of four layouts: a booking card, an end-of-list card, a not-found card, or a loading card for
 * any other type id. Only booking cards get data in onBindViewHolder, and only they get a click
 * handler, wired through listen when the holder is created. A click opens PageDetails for that
 * booking, then marks the notification seen and redraws the list so the card loses its unseen
 * background.
 */
package com.lordeza.dhdealer.controller

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.CardType
import com.lordeza.dhdealer.enums.NotificationEvent
import com.lordeza.dhdealer.extension.newDisplayShortMonth
import com.lordeza.dhdealer.extension.convertToStringWithComma
import com.lordeza.dhdealer.extension.removeCents
import com.lordeza.dhdealer.model.BookingNotificationCard
import com.lordeza.dhdealer.model.CardNotification

/**
 * The adapter reads cards on every call and never copies it, so the page must notify the adapter
 * after changing that list.
 */
class AdapterBookingNotificationCard(private val cards: List<CardNotification>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val intentExtraBookingID = "BookingID"
    private val intentExtraBookingNotificationsID = "BookingNotificationsID"

    class ViewHolderNotificationCard(view: View) : RecyclerView.ViewHolder(view) {
        val linearLayoutMain: LinearLayout = view.findViewById(R.id.linear_layout_main)
        val textViewTitle: TextView = view.findViewById(R.id.text_view_title)
        val textViewService: TextView = view.findViewById(R.id.text_view_service)
        val textViewCar: TextView = view.findViewById(R.id.text_view_car)
        val textViewPrice: TextView = view.findViewById(R.id.text_view_price)
        val textViewCreateAt: TextView = view.findViewById(R.id.text_view_created_at)
        val textViewBookingKind: TextView = view.findViewById(R.id.text_view_booking_kind)
    }

    class ViewHolderLoading(view: View) : RecyclerView.ViewHolder(view)

    class ViewHolderEnd(view: View) : RecyclerView.ViewHolder(view)

    class ViewHolderBookingNotFound(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = cards.size

    /**
     * The card type id doubles as the view type, so onCreateViewHolder must compare against the
     * same CardType ids.
     */
    override fun getItemViewType(position: Int): Int = cards[position].type.id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == CardType.Booking.id) {
            val view = LayoutInflater.from(context).inflate(R.layout.booking_notification_card, parent, false)
            // The click handler is set once per holder, not per bind, and reads the card at click
            // time, so a recycled holder always acts on the card it currently shows.
            listen(ViewHolderNotificationCard(view)) { position, _ ->
                val booking = cards.getOrNull(position)?.booking
                // Placeholder cards have no booking, so a click on one does nothing, nor does a
                // click before the next layout pass after a refresh, while the holder has no
                // position.
                if (booking != null) {
                    Intent(context, PageDetails::class.java).let {
                        it.putExtra(intentExtraBookingID, booking.bookingID)
                        // The notification id is sent as a one-element list.
                        it.putExtra(intentExtraBookingNotificationsID, arrayListOf(booking.id))
                        context.startActivity(it)
                    }
                    // Setting seen and rebinding every row makes getBackgroundColor(seen) return
                    // white on the next bind, so the highlight clears once the details page has
                    // been opened.
                    booking.seen = true
                    notifyDataSetChanged()
                }
            }
        } else if (viewType == CardType.End.id) {
            val view = LayoutInflater.from(context).inflate(R.layout.card_no_more_booking, parent, false)
            ViewHolderEnd(view)
        } else if (viewType == CardType.NotFound.id) {
            val view = LayoutInflater.from(context).inflate(R.layout.card_booking_not_found, parent, false)
            ViewHolderBookingNotFound(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.booking_create_and_update_loading, parent, false)
            ViewHolderLoading(view)
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val notification = cards[position]
        val booking = notification.booking
        // Placeholder holders have fixed layouts with nothing to fill, and a booking-type card
        // with no booking is left unbound.
        if (holder is ViewHolderNotificationCard && booking != null) {
            holder.apply {
                textViewTitle.text = getTitle(booking)
                textViewService.text = booking.serviceTime
                textViewCar.text = booking.car.brandModelAndYearWithLicensePlate()
                textViewPrice.text = getPrice(booking.price)
                textViewCreateAt.text = booking.createdAt.newDisplayShortMonth()
                textViewBookingKind.text = booking.kind.titleTH
                linearLayoutMain.setBackgroundResource(getBackgroundColor(booking.seen))
                textViewTitle.setTextColor(booking.event.textColor)
                textViewBookingKind.setBackgroundResource(getBackgroundColor(booking.kind))
            }
        }
    }

    /**
     * Reads adapterPosition and itemViewType when the click happens rather than capturing them,
     * and returns the holder so it can be the value of a branch in onCreateViewHolder.
     */
    private fun <T : RecyclerView.ViewHolder> listen(holder: T, event: (position: Int, type: Int) -> Unit): T {
        holder.itemView.setOnClickListener {
            event.invoke(holder.adapterPosition, holder.itemViewType)
        }
        return holder
    }

    private fun getTitle(card: BookingNotificationCard): String {
        return when (card.event) {
            // The title is "#", the booking ID, then a Thai phrase for the event, for example
            // "#123" followed by the created phrase.
            NotificationEvent.Created -> "#" + card.bookingID + " ได้ถูกสร้างขึ้น"
            NotificationEvent.Cancelled -> "#" + card.bookingID + " ได้ถูกยกเลิก"
            NotificationEvent.Rejected -> "#" + card.bookingID + " ได้ถูกปฏิเสธ"
        }
    }

    private fun getPrice(price: Int): String {
        // The price goes through removeCents and then convertToStringWithComma before the Thai
        // label and currency word are added around it.
        return "ราคา : " + price.removeCents().convertToStringWithComma() + " บาท"
    }

    /**
     * Picks the pill drawable behind the booking kind label: green for Online, gray for WalkIn.
     */
    private fun getBackgroundColor(bookingKind: BookingKind): Int {
        return when (bookingKind) {
            BookingKind.Online -> R.drawable.rectangle_rounded_corners_green
            BookingKind.WalkIn -> R.drawable.rectangle_rounded_corners_gray
        }
    }

    private fun getBackgroundColor(seen: Boolean): Int {
        // Returns a color resource, which onBindViewHolder applies with setBackgroundResource, so
        // unseen rows keep the header background color.
        return if (seen) R.color.white else R.color.pageBookingDetailsHeaderBackground
    }

}
