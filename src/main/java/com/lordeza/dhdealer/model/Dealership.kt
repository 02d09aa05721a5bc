/*
 * Holds a dealership id and name. It can be built from values or from JSON, where id is required
 * and a missing name becomes an empty string.
 */
package com.lordeza.dhdealer.model

import org.json.JSONObject

class Dealership (var id: Int, var name: String) {

    companion object {
        const val ID = "id"
        const val NAME = "name"
    }

    constructor(data: JSONObject) : this(
        data.getInt(ID),
        data.optString(NAME)
    )

}
