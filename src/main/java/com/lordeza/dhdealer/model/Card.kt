/*
 * Pairs a card type with an optional booking parsed from JSON and two drawable resource IDs for
 * the delivery and pickup text fields.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.CardType
import org.json.JSONObject

class Card (
    data: JSONObject?,
    val type: CardType,
    var backgroundColorTextViewDelivery: Int = R.drawable.relative_layout_text_field,
    var backgroundColorTextViewPickup: Int = R.drawable.relative_layout_text_field
) {
    /**
     * If data is null, the booking is null, so callers must handle cards that have no booking.
     */
    val booking = if (data != null) BookingCard(data) else null
}
