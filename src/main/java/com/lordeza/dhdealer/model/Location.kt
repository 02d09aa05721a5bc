/*
 * Reads a location's id and its two names (name_en, name_th) from a JSON object; all three keys
 * are required, since the get readers throw when one is missing.
 */
package com.lordeza.dhdealer.model

import org.json.JSONObject

class Location {
    var id: Int
    var nameEN: String
    var nameTH: String

    constructor(data: JSONObject) {
        val _id = data.getInt(ID)
        val _nameEN = data.getString(NAME_EN)
        val _nameTH = data.getString(NAME_TH)

        id = _id
        nameEN = _nameEN
        nameTH = _nameTH
    }

    private companion object {
        const val ID = "id"
        const val NAME_EN = "name_en"
        const val NAME_TH = "name_th"
    }
}
