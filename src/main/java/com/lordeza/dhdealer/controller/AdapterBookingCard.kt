/*
 * Shows a list of booking cards, where each card's type decides which layout is inflated. Only
 * booking cards are filled with data: state and kind colours, dates, car, price, customer and a
 * highlight while the booking has unseen notifications. Tapping a booking card collects the ids of
 * its unseen notifications and opens PageDetails with them and the booking id. It then marks every
 * notification as seen and refreshes the whole list, so the highlight clears on the next bind. The
 * page value only changes the created-at text.
 */
package com.lordeza.dhdealer.controller

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.BookingState
import com.lordeza.dhdealer.enums.CardType
import com.lordeza.dhdealer.enums.Page
import com.lordeza.dhdealer.extension.convertToStringWithComma
import com.lordeza.dhdealer.extension.newDisplayShortMonth
import com.lordeza.dhdealer.extension.removeCents
import com.lordeza.dhdealer.model.BookingCard
import com.lordeza.dhdealer.model.Card

/**
 * The cards list is read by position in every callback and is never copied. Context is used for
 * inflating layouts, loading drawables and starting the details activity.
 */
class AdapterBookingCard(
    
    private val cards: List<Card>,
    private val page: Page,
    val context: Context
    
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // --------------------------
    // MARK: - Adapter Delegate
    
    private val intentExtraBookingID = "BookingID"
    /**
     * Extra key for the unseen notification ids. They are sent as an ArrayList<Int>, which goes
     * through the Serializable putExtra overload, next to the booking id under the key above.
     */
    private val intentExtraBookingNotificationsID = "BookingNotificationsID"
    
    override fun getItemCount(): Int {
        
        return cards.size
        
    }
    
    /**
     * The card type id serves as the view type, so onCreateViewHolder receives it unchanged and
     * picks the layout from it. Two CardType values sharing an id would get the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        
        return cards[position].type.id
        
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        
        // Booking, End and NotFound are matched by id. Any other id falls through to the loading
        // layout in the last branch.
        return if (viewType == CardType.Booking.id) {
            
            val view = LayoutInflater.from(context).inflate(R.layout.booking_card, parent, false)
            
            // The listener is attached once, when the holder is created. The card is looked up by
            // the holder's position at tap time, so a recycled holder always acts on the card it
            // currently shows.
            listen(ViewHolderCard(view)) { position, _ ->
                
                val booking = cards.getOrNull(position)?.booking
                // A card without a booking ignores taps, and so does a tap before the next layout
                // pass after a refresh, while the holder has no position.
                if (booking != null) {
                    
                    // MARK: Collect unseen notification ids
                    
                    val unseenNotifications = booking.notifications.orEmpty().filter { unseen -> !unseen.seen }
                    
                    // Ids are gathered before the flags are changed below, so the extras carry
                    // only what was unseen at tap time. For example, notifications 5 (unseen), 6
                    // (seen) and 7 (unseen) give [5, 7].
                    val oldNotificationIDs: ArrayList<Int> = arrayListOf()
                    unseenNotifications.forEach { unseen ->
                        
                        oldNotificationIDs.add(unseen.id)
                        
                    }
                    
                    // MARK: Open booking details
                    
                    val intent = Intent(context, PageDetails::class.java)
                    intent.putExtra(intentExtraBookingID, booking.getId())
                    intent.putExtra(intentExtraBookingNotificationsID, oldNotificationIDs)
                    // The ids list is already built by this point. Setting seen = true afterwards
                    // therefore does not change what the details page receives.
                    context.startActivity(intent)
                    
                    // MARK: Mark all as seen
                    
                    booking.notifications?.forEach { notification ->
                        
                        notification.seen = true
                        
                    }
                    
                    // Every card is rebound, so haveSeen now returns true for this booking and its
                    // background turns white.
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
            
            // Fallback layout for every view type not matched above.
            val view = LayoutInflater.from(context).inflate(R.layout.booking_create_and_update_loading, parent, false)
            ViewHolderLoading(view)
            
        }
        
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        
        // MARK: Cards other than Booking need no binding
        
        val card = cards[position]
        // Both checks are needed: End, NotFound and loading holders have nothing to bind, and a
        // card whose booking is null is skipped as well.
        val booking = card.booking
        
        if (holder is ViewHolderCard && booking != null) {
            
            // MARK: - Normal View
            
            // MARK: Elements
            val imageViewBackgroundCircle = imageViewBackgroundColor(booking)
            val textViewKindBackground = rectangleRoundedCornersColor(booking)
            
            // The kind colour is used both for the booking number text and, through
            // rectangleRoundedCornersColor, for the kind label's rounded background.
            val bookingKindColor = booking.kind.getColorBookingCard()
            
            // MARK: Set to View
            
            holder.textViewBookingNumber.text = "#${booking.getId()}" // "#82650"
            holder.textViewBookingNumber.setTextColor(bookingKindColor)
            
            holder.imageViewCircle.setImageResource(imageViewBackgroundCircle)
            holder.textViewBookingKind.text = booking.kind.titleTH
            holder.textViewBookingKind.background = textViewKindBackground
            
            holder.textViewCreatedAt.text = textViewCreateAt(booking)
            
            holder.textViewDeliveryDate.text = booking.bookingBegin.newDisplayShortMonth()
            // The card supplies a drawable resource id here, not a colour value, which is why it
            // goes through ContextCompat.getDrawable. The pickup date below works the same way.
            val textViewDeliveryDateBackgroundColor = card.backgroundColorTextViewDelivery
            holder.textViewDeliveryDate.background = ContextCompat.getDrawable(context, textViewDeliveryDateBackgroundColor)
            
            holder.textViewPickupDate.text = booking.bookingEnd.newDisplayShortMonth()
            val textViewPickupDateBackgroundColor = card.backgroundColorTextViewPickup
            holder.textViewPickupDate.background = ContextCompat.getDrawable(context, textViewPickupDateBackgroundColor)
            
            holder.textViewCarTitle.text = booking.car.modelAndYear()
            holder.textViewCarLicensePlate.text = "[${booking.car.licensePlate}]"
            
            // The safe call passes null on when there is no price, so convertToStringWithComma
            // must take a nullable receiver. Its own handling of null decides the text shown.
            holder.textViewPrice.text = booking.price?.removeCents().convertToStringWithComma()
            holder.textViewCustomerName.text = textViewCustomerName(booking)
            
            // INVISIBLE rather than GONE keeps the discount icon's space, so the card layout does
            // not shift between bookings with and without a coupon.
            holder.imageViewDiscount.visibility = if (booking.isUseCouponCode) View.VISIBLE else View.INVISIBLE
            
            // MARK: Card with unseen notifications is highlighted, otherwise WHITE
            holder.linearLayoutMain.setBackgroundResource(mainBackgroundColor(haveSeen(booking)))
            
        }
        
    }
    
    // ---------------------------
    
    /// Main Background / highlighted while there are unseen notifications
    private fun mainBackgroundColor(haveSeen: Boolean) = if (haveSeen) R.color.white else R.color.pageBookingDetailsHeaderBackground
    
    /// Use for set image background circle
    private fun imageViewBackgroundColor(booking: BookingCard): Int {
        
        // The when is exhaustive over BookingState, so adding a state breaks compilation until it
        // gets a circle. Drafted and Cancelled share the cancel circle.
        val imageViewBackground = when (booking.currentState) {
            
            BookingState.Drafted,
            BookingState.Cancelled -> R.drawable.circle_cancel
            
            BookingState.Pending -> R.drawable.circle_pending
            BookingState.Accepted -> R.drawable.circle_green
            BookingState.Rejected -> R.drawable.circle_reject
            
        }
        
        return imageViewBackground
        
    }
    
    /// Use for set rectangleRoundedCorners background
    private fun rectangleRoundedCornersColor(booking: BookingCard): Drawable? {
        
        // Exhaustive over BookingKind: Online gets the green label and WalkIn the gray one.
        // getDrawable may return null, which leaves the label with no background.
        return when (booking.kind) {
            
            BookingKind.Online ->
                ContextCompat.getDrawable(context, R.drawable.rectangle_rounded_corners_green)
            
            BookingKind.WalkIn ->
                ContextCompat.getDrawable(context, R.drawable.rectangle_rounded_corners_gray)
            
        }
        
    }
    
    /// Use for set CreateAt Date
    /// use case: MARK: shown only on the Pending page / e.g. '23 มี.ค'
    private fun textViewCreateAt(booking: BookingCard): String {
        
        // On the Schedule page the text is an empty string, so the created-at view shows nothing
        // there.
        val rawValue = when (page) {
            
            Page.Pending -> "สร้างเมื่อ ${booking.createdAt.newDisplayShortMonth()}"
            
            Page.Schedule -> ""
            
        }
        
        return rawValue
        
    }
    
    /// Use for set customer name / "-" when there is no customer
    private fun textViewCustomerName(booking: BookingCard): String {
        
        // A null customer shows "-". Otherwise fullName() supplies the text as it is.
        return booking.customer?.fullName() ?: "-"
        
    }
    
    // --------------------------
    // MARK: - Notification
    
    /// TRUE when the booking has no unseen notifications
    private fun haveSeen(booking: BookingCard): Boolean {
        
        val notifications = booking.notifications
        
        // A null list and an empty list both count as fully seen, so such cards always get the
        // white background.
        if (notifications.isNullOrEmpty()) {
            
            // MARK: MUST BE TRUE
            
            return true // ดูไปแล้ว
            
        }
        
        // MARK: Check has the notification of unseen list
        
        val unseenNotifications = notifications.filter { notification -> !notification.seen }
        
        // For example, notifications [seen, unseen] leave one unseen entry, so this returns false
        // and mainBackgroundColor picks the highlight colour.
        return unseenNotifications.isEmpty()
        
    }
    
    // --------------------------
    // MARK: - ViewHolder
    
    class ViewHolderCard(view: View) : RecyclerView.ViewHolder(view) {
        
        /**
         * Each view is looked up once, when the holder is created, and reused on every bind of a
         * recycled holder.
         */
        val linearLayoutMain: LinearLayout = view.findViewById(R.id.linear_layout_main)
        
        val textViewBookingNumber: TextView = view.findViewById(R.id.text_view_booking_number)
        val imageViewCircle: ImageView = view.findViewById(R.id.image_view_booking_state)
        val textViewCreatedAt: TextView = view.findViewById(R.id.text_view_created_at)
        val textViewDeliveryDate: TextView = view.findViewById(R.id.text_view_delivery_date)
        val textViewPickupDate: TextView = view.findViewById(R.id.text_view_pickup_date)
        val textViewCarTitle: TextView = view.findViewById(R.id.text_view_car_title)
        val textViewCarLicensePlate: TextView = view.findViewById(R.id.text_view_car_license_plate)
        val textViewPrice: TextView = view.findViewById(R.id.text_view_price)
        var textViewBookingKind: TextView = view.findViewById(R.id.text_view_booking_kind)
        var textViewCustomerName: TextView = view.findViewById(R.id.text_view_customer_name)
        var imageViewDiscount: ImageView = view.findViewById(R.id.image_view_discount)
        
    }
    
    /**
     * These three holders wrap static layouts. onBindViewHolder gives them nothing, so their
     * layouts are shown as inflated.
     */
    class ViewHolderEnd(view: View) : RecyclerView.ViewHolder(view)
    
    class ViewHolderBookingNotFound(view: View) : RecyclerView.ViewHolder(view)
    
    class ViewHolderLoading(view: View) : RecyclerView.ViewHolder(view)
    
    // --------------------------
    // MARK: - Click Listener
    
    private fun <T : RecyclerView.ViewHolder> listen(holder: T, event: (position: Int, type: Int) -> Unit): T {
        
        holder.itemView.setOnClickListener {
            
            // adapterPosition is read at click time, not captured when the listener is set. The
            // view type is passed along but the booking listener ignores it.
            event.invoke(holder.adapterPosition, holder.itemViewType)
            
        }
        
        /**
         * Returning the same holder lets the call wrap the creation expression directly as the
         * branch's result.
         */
        return holder
        
    }
    
}
