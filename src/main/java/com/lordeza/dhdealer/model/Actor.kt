/*
 * Builds an actor from one JSON object using strict getters, so a missing or wrongly typed key
 * throws JSONException out of the constructor. The avatar string becomes a Uri, and the type
 * string becomes an ActorType through the helper.
 */
package com.lordeza.dhdealer.model

import android.net.Uri

import com.lordeza.dhdealer.enums.ActorType
import com.lordeza.dhdealer.enums.HelperActorType
import com.lordeza.dhdealer.extension.convertToUri

import org.json.JSONObject

class Actor(data: JSONObject) {
    /* Parameters */
    var id: Int
    var email: String
    var fullName: String
    var avatar: Uri
    var type: ActorType

    /* Initail */
    init {
        val id = data.getInt(ID)
        val email = data.getString(EMAIL)
        val fullName = data.getString(FULL_NAME)
        val avatarString = data.getString(AVATAR)
        val typeString = data.getString(TYPE)

        this.id = id
        this.email = email
        this.fullName = fullName
        this.avatar = avatarString.convertToUri()
        this.type = HelperActorType().init(typeString)
    }

    /* Parameters Final */
    private companion object {
        const val ID            = "id"
        const val EMAIL         = "email"
        const val FULL_NAME     = "full_name"
        /**
         * This key differs from the avatar property name.
         */
        const val AVATAR        = "avatar_url"
        const val TYPE          = "type"
    }
}
