/*
 * Persists the signed-in employee's profile, session token and FCM token as separate keys in
 * private SharedPreferences, and rebuilds an EmployeeAuthentication from those keys on each read.
 * init must run before any other member is used. Both setupWith overloads write the same profile
 * keys, but only the EmployeeAuthentication one writes the session token, so a refresh from an
 * Employee keeps the existing token. clearEmployee removes every key this object writes.
 */
package com.lordeza.dhdealer

import android.content.Context
import android.content.SharedPreferences

import com.lordeza.dhdealer.model.Employee
import com.lordeza.dhdealer.model.EmployeeAuthentication

/**
 * Holds the signed-in employee and the FCM token in the "Lordeza" preferences file, which
 * Endpoint also uses, so keys here must stay distinct from its "Env" key.
 */
object AppPreferences {
    private const val NAME = "Lordeza"
    private const val MODE = Context.MODE_PRIVATE
    /**
     * Set only by init. Reading or writing before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences
    private const val SESSION_TOKEN = "sessionToken"
    private const val ID = "id"
    private const val EMAIL = "email"
    private const val CREATED_AT = "createdAt"
    private const val UPDATED_AT = "updatedAt"
    private const val ROLE = "role"
    private const val STATUS = "status"
    private const val RESET_PASSWORD_SENT_AT = "resetPasswordSentAt"
    private const val BRANCH_ID = "branchID"
    private const val FIRST_NAME = "firstName"
    private const val LAST_NAME = "lastName"
    private const val PHONE_NUMBER = "phoneNumber"
    private const val DEALERSHIP_ID = "dealershipID"
    private const val AVATAR = "avatar"
    private const val AVATAR_THUMB = "avatarThumb"
    private const val FCM_TOKEN = "FCMToken"
    private const val EMPTY_STRING = ""
    /**
     * Used both as the read default and in place of a null branchID or dealershipID, so a stored 0
     * reads back the same as a missing or null ID.
     */
    private const val EMPTY_INT = 0

    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * Overwrites any earlier token. setupWith leaves it in place, but clearEmployee removes it.
     */
    fun setupFCM(token: String) {
        preferences.edit().putString(FCM_TOKEN, token).apply()
    }

    /**
     * The elvis covers the nullable platform return, so callers get "" rather than null when no
     * token is stored.
     */
    fun getFCMToken(): String = preferences.getString(FCM_TOKEN, EMPTY_STRING) ?: EMPTY_STRING

    /**
     * All keys go into one editor, and apply() makes them visible in memory at once while the disk
     * write runs in the background. Passing a null string to putString removes that key, so a null
     * avatar clears any earlier URL.
     */
    fun setupWith(employeeAuthentication: EmployeeAuthentication) {
        preferences.edit().apply {
            putString(SESSION_TOKEN, employeeAuthentication.sessionToken)
            putInt(ID, employeeAuthentication.id)
            putString(EMAIL, employeeAuthentication.email)
            putString(CREATED_AT, employeeAuthentication.createdAtString)
            putString(UPDATED_AT, employeeAuthentication.updatedAtString)
            putString(ROLE, employeeAuthentication.role)
            // Only the status's en text is stored, so the read side gets back a plain String.
            putString(STATUS, employeeAuthentication.status.en)
            putString(RESET_PASSWORD_SENT_AT, employeeAuthentication.resetPasswordSentAtString)
            putInt(BRANCH_ID, employeeAuthentication.branchID ?: EMPTY_INT)
            putString(FIRST_NAME, employeeAuthentication.firstName)
            putString(LAST_NAME, employeeAuthentication.lastName)
            putString(PHONE_NUMBER, employeeAuthentication.phoneNumber)
            putInt(DEALERSHIP_ID, employeeAuthentication.dealershipID ?: EMPTY_INT)
            putString(AVATAR, employeeAuthentication.avatar?.url?.toString())
            putString(AVATAR_THUMB, employeeAuthentication.avatar?.thumb?.toString())
        }.apply()
    }

    /**
     * SESSION_TOKEN is not touched here, so the token from the last sign-in survives a profile
     * update.
     */
    fun setupWith(employee: Employee) {
        preferences.edit().apply {
            putInt(ID, employee.id)
            putString(EMAIL, employee.email)
            putString(CREATED_AT, employee.createdAtString)
            putString(UPDATED_AT, employee.updatedAtString)
            putString(ROLE, employee.role)
            putString(STATUS, employee.status.en)
            putString(RESET_PASSWORD_SENT_AT, employee.resetPasswordSentAtString)
            putInt(BRANCH_ID, employee.branchID ?: EMPTY_INT)
            putString(FIRST_NAME, employee.firstName)
            putString(LAST_NAME, employee.lastName)
            putString(PHONE_NUMBER, employee.phoneNumber)
            putInt(DEALERSHIP_ID, employee.dealershipID ?: EMPTY_INT)
            putString(AVATAR, employee.avatar?.url?.toString())
            putString(AVATAR_THUMB, employee.avatar?.thumb?.toString())
        }.apply()
    }

    /**
     * A new object is built on every access. With nothing stored it still returns an object, with
     * token "", id 0 and branch and dealership IDs of 0, rather than null.
     */
    val employee: EmployeeAuthentication get() = EmployeeAuthentication(
        preferences.getString(SESSION_TOKEN, EMPTY_STRING) ?: EMPTY_STRING,
        preferences.getInt(ID, EMPTY_INT),
        preferences.getString(EMAIL, EMPTY_STRING) ?: EMPTY_STRING,
        preferences.getString(CREATED_AT, EMPTY_STRING) ?: EMPTY_STRING,
        preferences.getString(UPDATED_AT, EMPTY_STRING) ?: EMPTY_STRING,
        preferences.getString(ROLE, EMPTY_STRING) ?: EMPTY_STRING,
        preferences.getString(STATUS, EMPTY_STRING) ?: EMPTY_STRING,
        preferences.getString(RESET_PASSWORD_SENT_AT, EMPTY_STRING),
        preferences.getInt(BRANCH_ID, EMPTY_INT),
        preferences.getString(FIRST_NAME, EMPTY_STRING),
        preferences.getString(LAST_NAME, EMPTY_STRING),
        preferences.getString(PHONE_NUMBER, EMPTY_STRING),
        preferences.getInt(DEALERSHIP_ID, EMPTY_INT),
        preferences.getString(AVATAR, EMPTY_STRING),
        preferences.getString(AVATAR_THUMB, EMPTY_STRING)
    )

    /**
     * FCM_TOKEN is removed along with the profile, so getFCMToken returns "" until setupFCM is
     * called again.
     */
    fun clearEmployee() {
        preferences.edit().apply {
            remove(SESSION_TOKEN)
            remove(ID)
            remove(EMAIL)
            remove(CREATED_AT)
            remove(UPDATED_AT)
            remove(ROLE)
            remove(STATUS)
            remove(RESET_PASSWORD_SENT_AT)
            remove(BRANCH_ID)
            remove(FIRST_NAME)
            remove(LAST_NAME)
            remove(PHONE_NUMBER)
            remove(DEALERSHIP_ID)
            remove(AVATAR)
            remove(AVATAR_THUMB)
            remove(FCM_TOKEN)
        }.apply()
    }
}
