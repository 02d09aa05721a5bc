/*
 * Parses a JSON payload that holds an employee object, a dealership object beside it and a
 * branches array, and turns them into one flat model. The init reads every value into locals first
 * and then assigns the properties. Along the way it turns the timestamp strings into Date values,
 * maps the status string to a Status and parses each branch element into a Branch. Keys read with
 * get* are required and throw JSONException when they are absent. Keys read with opt* or
 * HelperModel fall back to defaults instead.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.HelperStatus
import com.lordeza.dhdealer.enums.Status
import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.helper.HelperModel
import org.json.JSONObject
import java.util.Date

class Employee (data: JSONObject) {

    var id: Int
    var email: String
    var resetPasswordSentAtString: String?
    var createdAtString: String
    var updatedAtString: String
    var createdAt: Date
    var updatedAt: Date
    var branchID: Int?
    var firstName : String?
    var lastName : String?
    var role : String
    var phoneNumber : String?
    var avatar: Avatar?
    var dealershipID : Int?
    var status: Status
    var dealership: Dealership
    var branches : List<Branch>

    var resetPasswordSentAt: Date?

    companion object {

        const val EMPLOYEE = "employee"
        const val DEALERSHIP = "dealership"
        const val BRANCHES = "branches"

        const val ID = "id"
        const val EMAIL = "email"
        const val CREATED_AT = "created_at"
        const val UPDATED_AT = "updated_at"
        const val AVATAR = "avatar"
        const val FIRST_NAME = "first_name"
        const val LAST_NAME = "last_name"
        const val PHONE_NUMBER = "phone_number"
        const val NAME = "name"
        const val ROLE = "role"
        const val RESET_PASSWORD_SENT_AT = "reset_password_sent_at"
        const val BRANCH_ID = "branch_id"
        const val DEALERSHIP_ID = "dealership_id"
        const val STATUS = "status"

    }

    init {
        // The employee, dealership and branches keys all sit at the top level of data, and each
        // one is required.
        val jsonObject = data.getJSONObject(EMPLOYEE)
        val dealershipObject = data.getJSONObject(DEALERSHIP)
        val branchesArray = data.getJSONArray(BRANCHES)

        // init variables
        val id = jsonObject.getInt(ID)
        val email = jsonObject.getString(EMAIL)
        val createdAtString = jsonObject.getString(CREATED_AT)
        val updatedAtString = jsonObject.getString(UPDATED_AT)
        val role = jsonObject.getString(ROLE)
        // optString never returns null here. A missing key gives an empty string, and a JSON null
        // can come back as the text "null", which is why the check below rejects both.
        val resetPasswordSentAtString = jsonObject.optString(RESET_PASSWORD_SENT_AT)
        val statusString = jsonObject.optString(STATUS)

        // optInt returns 0 for a missing key, so branchID and dealershipID are 0 rather than null
        // when absent. The same holds for dealershipID below.
        val branchID  = jsonObject.optInt(BRANCH_ID)
        // A missing name or phone number becomes an empty string, not null.
        // Customer.fullName-style blank checks would therefore see "" here.
        val firstName = jsonObject.optString(FIRST_NAME)
        val lastName = jsonObject.optString(LAST_NAME)
        val phoneNumber = jsonObject.optString(PHONE_NUMBER)
        val dealershipID = jsonObject.optInt(DEALERSHIP_ID)
        val avatar = HelperModel().getAvatarVariableFrom(jsonObject, AVATAR)
        // The dealership comes from the separate dealership object, and its name is required
        // there, unlike in Dealership's JSON constructor.
        val dealershipId = dealershipObject.getInt(ID)
        val dealershipName = dealershipObject.getString(NAME)
        val dealership = Dealership(dealershipId, dealershipName)
        val branches: MutableList<Branch> = mutableListOf()

        // Branches keep the array order. An empty array gives an empty list.
        for (i in 0 until branchesArray.length()) {
            val branchObject = branchesArray.getJSONObject(i)
            val branch = Branch(branchObject)
            branches.add(branch)
        }

        this.id = id
        this.email = email
        this.resetPasswordSentAtString = resetPasswordSentAtString
        this.createdAtString = createdAtString
        this.updatedAtString = updatedAtString

        // The created and updated timestamps are required strings, converted with the
        // convertToDate extension.
        this.createdAt = createdAtString.convertToDate()
        this.updatedAt = updatedAtString.convertToDate()

        // Only a non-empty value that is not the text "null" gets converted. Anything else leaves
        // resetPasswordSentAt null.
        if (this.resetPasswordSentAtString != null && this.resetPasswordSentAtString != "null" && this.resetPasswordSentAtString != ""){
            this.resetPasswordSentAt = resetPasswordSentAtString.convertToDate()
        } else {
            this.resetPasswordSentAt = null
        }

        this.branchID = branchID
        this.firstName = firstName
        this.lastName = lastName
        this.role = role
        this.phoneNumber = phoneNumber
        this.avatar = avatar
        this.dealershipID = dealershipID
        // The status string, which may be empty when absent, is mapped to a Status by
        // HelperStatus.
        this.status = HelperStatus().init(statusString)
        this.dealership = dealership
        this.branches = branches

    }
}
