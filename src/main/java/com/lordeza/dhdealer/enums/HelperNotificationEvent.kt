/*
 * Parses a notification event string; only "created" and "cancelled" are matched, and every other
 * string becomes Rejected.
 */
package com.lordeza.dhdealer.enums

class HelperNotificationEvent {
    fun init(event: String): NotificationEvent {
        return when(event) {
            "created" -> NotificationEvent.Created
            "cancelled" -> NotificationEvent.Cancelled
            else -> NotificationEvent.Rejected
        }
    }
}
