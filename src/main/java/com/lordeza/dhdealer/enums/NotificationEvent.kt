/*
 * Three event kinds, each mapped to a text colour parsed from a hex string. Cancelled and Rejected
 * share one colour.
 */
package com.lordeza.dhdealer.enums

import android.graphics.Color

enum class NotificationEvent {
    Created,
    Cancelled,
    Rejected;

    val textColor: Int get() {
        return when (this) {
            Created -> Color.parseColor("#0073FF")
            Cancelled -> Color.parseColor("#DC3545")
            Rejected -> Color.parseColor("#DC3545")
        }
    }
}
