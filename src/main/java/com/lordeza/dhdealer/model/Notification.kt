/*
 * Builds a notification from a JSON object, mapping the event text to a NotificationEvent and
 * parsing both timestamps; every key is required.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.HelperNotificationEvent
import com.lordeza.dhdealer.enums.NotificationEvent
import com.lordeza.dhdealer.extension.convertToDate
import org.json.JSONObject
import java.util.Date

class Notification {

    val id: Int
    val event: NotificationEvent
    /**
     * Only seen is mutable, so a notification can be marked read in place while its other fields
     * stay fixed.
     */
    var seen: Boolean
    val createdAt: Date
    val updatedAt: Date

    constructor(data: JSONObject) {
        val _id = data.getInt(ID)
        val _event = data.getString(EVENT)
        val _seen = data.getBoolean(SEEN)
        val _createdAt = data.getString(CREATED_AT)
        val _updatedAt = data.getString(UPDATED_AT)

        id = _id
        event = HelperNotificationEvent().init(_event)
        seen = _seen
        createdAt = _createdAt.convertToDate()
        updatedAt = _updatedAt.convertToDate()
    }

    /**
     * Unlike the other models' key constants these are public, so other code can use the same key
     * names.
     */
    companion object {
        const val ID = "id"
        const val EVENT = "event"
        const val SEEN = "seen"
        const val CREATED_AT = "created_at"
        const val UPDATED_AT = "updated_at"
    }
}
