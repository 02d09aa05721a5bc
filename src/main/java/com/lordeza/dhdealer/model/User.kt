/*
 * Builds a user from JSON. Timestamp strings become Date values via convertToDate, the avatar
 * object becomes Avatar and each bookings element becomes a BookingUserHistory. Every key is
 * required, because each one is read with an org.json getter that throws JSONException when the
 * key is missing.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.extension.convertToDate

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class User(data: JSONObject) {

    var id: Int
    var createAt: Date
    var updateAt: Date
    var firstName: String
    var lastName: String
    var email: String
    var phoneNumber: String
    var avatar: Avatar
    var bookingsHistory: List<BookingUserHistory>

    /**
     * Always puts a space between the parts, so an empty last name still leaves a trailing space.
     */
    val fullName: String
        get() = "$firstName $lastName"

    private companion object {
        const val ID = "id"
        const val CREATED_AT = "created_at"
        const val UPDATED_AT = "updated_at"
        const val FIRST_NAME = "first_name"
        const val LAST_NAME = "last_name"
        const val EMAIL = "email"
        const val PHONE_NUMBER = "phone_number"
        const val AVATAR = "avatar"
        const val BOOKINGS = "bookings"
    }

    /**
     * Converts the elements in index order, and an empty array yields an empty list. An element
     * that is not a JSON object makes getJSONObject throw.
     */
    private fun convertDataToBookingList(data: JSONArray): List<BookingUserHistory> {
        var array = mutableListOf<BookingUserHistory>()
        var objectTr: JSONObject

        for (i in 0.until(data.length())) {
            objectTr = data.getJSONObject(i)
            array.add(BookingUserHistory(objectTr))
        }

        return array
    }

    /**
     * Every raw value is read before any conversion or assignment, so a missing key fails the
     * constructor before the date, avatar or booking conversions run.
     */
    init {
        var userId = data.getInt(ID)
        var createdAtString = data.getString(CREATED_AT)
        var updatedAtString = data.getString(UPDATED_AT)
        var firstNameString = data.getString(FIRST_NAME)
        var lastNameString = data.getString(LAST_NAME)
        var emailString = data.getString(EMAIL)
        var phoneNumberString = data.getString(PHONE_NUMBER)
        var avatarObject = data.getJSONObject(AVATAR)
        var bookingArray = data.getJSONArray(BOOKINGS)

        id = userId
        createAt = createdAtString.convertToDate()
        updateAt = updatedAtString.convertToDate()
        firstName = firstNameString
        lastName = lastNameString
        email = emailString
        phoneNumber = phoneNumberString
        avatar = Avatar(avatarObject)
        bookingsHistory = convertDataToBookingList(bookingArray)
    }

}
