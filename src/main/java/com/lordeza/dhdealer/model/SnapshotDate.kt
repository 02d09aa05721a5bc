/*
 * Reads one dated price snapshot from JSON, holding the date, type and name texts and a
 * SnapshotPrice built from the nested price object.
 */
package com.lordeza.dhdealer.model

import org.json.JSONObject

class SnapshotDate {
    var date: String
    var type: String
    var name: String? = null
    var price: SnapshotPrice

    constructor(data: JSONObject) {
        val _price = data.getJSONObject(PRICE)
        val _date = data.getString(DATE)
        val _type = data.getString(TYPE)
        // name is read with getString, so a missing key throws JSONException and name is non-null
        // after construction.
        val _name = data.getString(NAME)

        date = _date
        type = _type
        name = _name
        price = SnapshotPrice(_price)
    }

    private companion object {
        const val DATE = "date"
        const val TYPE = "type"
        const val NAME = "name"
        const val PRICE = "price"
    }
}
