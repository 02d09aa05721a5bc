/*
 * Reads a reason record from JSON: id, description, a status text mapped to EventStatus through
 * HelperEventStatus, and the reason_adjective flag.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.EventStatus
import com.lordeza.dhdealer.enums.HelperEventStatus
import org.json.JSONObject

class Reason {
    var id: Int
    var description: String
    var status: EventStatus
    var reasonAdjective: Boolean

    constructor(data: JSONObject) {
        val _id = data.getInt(ID)
        val _description = data.getString(DESCRIPTION)
        val _status = data.getString(STATUS)
        // getBoolean also accepts the texts "true" and "false", but any other value or a missing
        // key throws JSONException.
        val _reasonAdjective = data.getBoolean(REASON_ADJECTIVE)

        id = _id
        description = _description
        status = HelperEventStatus().init(_status)
        reasonAdjective = _reasonAdjective
    }

    private companion object {
        const val ID = "id"
        const val DESCRIPTION = "description"
        const val STATUS = "status"
        const val REASON_ADJECTIVE = "reason_adjective"
    }
}
