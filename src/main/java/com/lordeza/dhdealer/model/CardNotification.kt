/*
 * Pairs a card type with an optional notification booking, which is null when data is null.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.CardType
import org.json.JSONObject

class CardNotification (
    data: JSONObject?,
    val type: CardType
    ) {
        val booking = if (data != null) BookingNotificationCard(data) else null
}
