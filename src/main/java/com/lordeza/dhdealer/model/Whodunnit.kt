/*
 * Builds a record of who acted from JSON, in the same way as User. Only id, both timestamps and
 * email are required and read with throwing getters. Name, phone and avatar go through
 * HelperModel, and those fields may be null.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.helper.HelperModel

import java.util.Date

import org.json.JSONObject

class Whodunnit(data: JSONObject) {

    var id: Int
    var createdAt: Date
    var updatedAt: Date
    var email: String
    /**
     * Stays nullable because its value comes from HelperModel, not from a throwing getter.
     */
    var firstName: String?
    var lastName: String?
    var phoneNumber: String?
    var avatar: Avatar?

    private companion object {
        const val ID = "id"
        const val CREATED_AT = "created_at"
        const val UPDATED_AT = "updated_at"
        const val EMAIL = "email"
        const val FIRST_NAME = "first_name"
        const val LAST_NAME = "last_name"
        const val PHONE_NUMBER = "phone_number"
        const val AVATAR = "avatar"
    }

    /**
     * Drops null parts before joining, so a first name alone gives no trailing space. If both
     * names are null the result is an empty string.
     */
    fun getFullName() =
        listOfNotNull(firstName, lastName).joinToString(" ")

    /**
     * A new HelperModel is created for each optional field it reads.
     */
    init {
        var whodunnitId = data.getInt(ID)
        var createdAtString = data.getString(CREATED_AT)
        var updatedAtString = data.getString(UPDATED_AT)
        var emailString = data.getString(EMAIL)

        id = whodunnitId
        createdAt = createdAtString.convertToDate()
        updatedAt = updatedAtString.convertToDate()
        email = emailString
        firstName = HelperModel().getStringVariableFrom(data, FIRST_NAME)
        lastName = HelperModel().getStringVariableFrom(data, LAST_NAME)
        phoneNumber = HelperModel().getStringVariableFrom(data, PHONE_NUMBER)
        avatar = HelperModel().getAvatarVariableFrom(data, AVATAR)
    }

}
