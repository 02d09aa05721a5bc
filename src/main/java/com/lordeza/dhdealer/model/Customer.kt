/*
 * Reads optional customer contact fields from JSON through HelperModel and builds a display name
 * from the first and last names.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.helper.HelperModel
import org.json.JSONObject

class Customer(data: JSONObject) {

    var email : String?
    var lastName : String?
    var firstName : String?
    var personalID : String?
    var phoneNumber: String?

    companion object {
        const val EMAIL = "email"
        const val LAST_NAME = "last_name"
        const val FIRST_NAME = "first_name"
        const val PERSONAL_ID = "personal_id"
        const val PHONE_NUMBER = "phone_number"
    }

    init {
        email = HelperModel().getStringVariableFrom(data, EMAIL)
        lastName = HelperModel().getStringVariableFrom(data, LAST_NAME)
        firstName =  HelperModel().getStringVariableFrom(data, FIRST_NAME)
        personalID =  HelperModel().getStringVariableFrom(data, PERSONAL_ID)
        phoneNumber = HelperModel().getStringVariableFrom(data, PHONE_NUMBER)
    }

    /**
     * Joins the first and last names with one space, using an empty string for a missing part. For
     * example, "Ann" and null give "Ann " with a trailing space. If both names are null, the
     * result is " ", which is blank, so the fixed placeholder text is returned.
     */
    fun fullName(): String {
        var text = ""
        text = "${firstName ?: ""} "
        text += lastName ?: ""
        text = if (text.isBlank()) { "ไม่ระบุ" } else text
        return text
    }

}
