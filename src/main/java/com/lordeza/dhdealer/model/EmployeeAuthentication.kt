/*
 * Holds a signed-in employee's session token and profile, built either from separate values or
 * from a login JSON reply that nests the profile under "user" beside "session_token". Both
 * constructors keep the raw created, updated and reset-password texts beside the parsed Dates, and
 * map the status text through HelperStatus. Names, phone, branch, dealership and avatar are
 * optional. The explicit constructor tolerates missing dates by falling back to the current time,
 * while the JSON one requires created_at and updated_at to be present.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.HelperStatus
import com.lordeza.dhdealer.enums.Status
import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.helper.HelperModel
import org.json.JSONObject
import java.util.Date

class EmployeeAuthentication {

    /**
     * Joins first and last name with one space; a null part shows as the text "null", so firstName
     * "Ann" with no last name gives "Ann null".
     */
    val fullName: String
        get() {
            return firstName + " " + lastName
        }

    var sessionToken: String
    var id: Int
    var email: String
    var createdAt: Date
    var updatedAt: Date
    var createdAtString: String
    var updatedAtString: String
    var role: String
    var status: Status
    var resetPasswordSentAt: Date?
    var resetPasswordSentAtString: String?
    var branchID: Int?
    var firstName: String?
    var lastName: String?
    var phoneNumber: String?
    var dealershipID: Int?
    var avatar: Avatar?

    constructor(_sessionToken: String, _id: Int, _email: String, _createdAt: String?, _updatedAt: String?, _role: String, _status: String, _resetPasswordSentAt: String?, _branchID: Int?, _firstName: String?, _lastName: String?, _phoneNumber: String?, _dealershipID: Int?, _avatar: String?, _avatarThumb: String?) {
        sessionToken = _sessionToken
        id = _id
        email = _email
        // Missing dates are stored as an empty string, so these string fields are never null even
        // when the Date fields below fall back to now.
        createdAtString = if (_createdAt != null) _createdAt else ""
        updatedAtString = if (_updatedAt != null) _updatedAt else ""
        role = _role

        status = HelperStatus().init(_status)
        resetPasswordSentAtString = _resetPasswordSentAt
        branchID = _branchID
        firstName = _firstName
        lastName = _lastName
        phoneNumber = _phoneNumber
        dealershipID = _dealershipID
        // An avatar is built only when both the full image and the thumbnail are given; one
        // without the other yields no avatar.
        avatar = if (_avatar != null && _avatarThumb != null) Avatar(_avatar, _avatarThumb) else null

        // Empty text and the literal text "null" count as absent, so no parse is attempted on them
        // and the field stays null.
        if (_resetPasswordSentAt != null && _resetPasswordSentAt != "" && _resetPasswordSentAt != "null") {
            resetPasswordSentAt = _resetPasswordSentAt.convertToDate()
        } else {
            resetPasswordSentAt = null
        }

        // A missing creation time becomes the moment of construction, so createdAt is never null
        // here.
        if (_createdAt != null && _createdAt != "" && _createdAt != "null") {
            createdAt = createdAtString.convertToDate()
        } else {
            createdAt = Date()
        }
        if (_updatedAt != null && _updatedAt != "" && _updatedAt != "null") {
            updatedAt = updatedAtString.convertToDate()
        } else {
            updatedAt = Date()
        }
    }

    constructor(data: JSONObject) {
        // getJSONObject and getString throw JSONException when a key is missing, so user,
        // session_token, id, email, created_at, updated_at and role are required.
        val _user = data.getJSONObject(USER)
        val _sessionToken = data.getString(SESSION_TOKEN)
        val _id = _user.getInt(ID)
        val _email = _user.getString(EMAIL)
        val _createdAt = _user.getString(CREATED_AT)
        val _updatedAt = _user.getString(UPDATED_AT)
        val _role = _user.getString(ROLE)
        // The opt readers never throw: absent text becomes an empty string and absent numbers
        // become 0, so branchID and dealershipID are 0 rather than null when the key is missing.
        val _resetPasswordSentAt = _user.optString(RESET_PASSWORD_SENT_AT)
        val _status = _user.optString(STATUS)
        val _branchID = _user.optInt(BRANCH_ID)
        val _firstName = _user.optString(FIRST_NAME)
        val _lastName = _user.optString(LAST_NAME)
        val _phoneNumber = _user.optString(PHONE_NUMBER)
        val _dealershipID = _user.optInt(DEALERSHIP_ID)

        sessionToken = _sessionToken
        id = _id
        email = _email
        createdAtString = _createdAt
        updatedAtString = _updatedAt
        createdAt = _createdAt.convertToDate()
        updatedAt = _updatedAt.convertToDate()
        role = _role

        status = HelperStatus().init(_status)
        resetPasswordSentAtString = _resetPasswordSentAt
        branchID = _branchID
        firstName = _firstName
        lastName = _lastName
        phoneNumber = _phoneNumber
        dealershipID = _dealershipID
        avatar = HelperModel().getAvatarVariableFrom(_user, AVATAR)

        // This uses the same absent-value test as the other constructor; a JSON null read through
        // optString arrives as the text "null", which this check excludes.
        if (resetPasswordSentAtString != null && resetPasswordSentAtString != "" && resetPasswordSentAtString != "null") {
            resetPasswordSentAt = _resetPasswordSentAt.convertToDate()
        } else {
            resetPasswordSentAt = null
        }
    }

    private companion object {
        const val USER = "user"
        const val ID = "id"
        const val EMAIL = "email"
        const val CREATED_AT = "created_at"
        const val UPDATED_AT = "updated_at"
        const val ROLE = "role"
        const val RESET_PASSWORD_SENT_AT = "reset_password_sent_at"
        const val STATUS = "status"
        const val BRANCH_ID = "branch_id"
        const val FIRST_NAME = "first_name"
        const val LAST_NAME = "last_name"
        const val PHONE_NUMBER = "phone_number"
        const val DEALERSHIP_ID = "dealership_id"
        const val SESSION_TOKEN = "session_token"
        const val AVATAR = "avatar"
    }
}
