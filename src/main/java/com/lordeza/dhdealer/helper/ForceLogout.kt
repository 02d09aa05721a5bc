/*
 * Stores one force-logout flag in private shared preferences. init must run before either accessor
 * because preferences is lateinit, and a flag that was never written reads as true.
 */
package com.lordeza.dhdealer.helper

import android.content.Context
import android.content.SharedPreferences

object ForceLogout {

    private const val FORCE_LOGOUT = "Force_Logout3"
    private const val NAME = "Lordeza"
    private const val MODE = Context.MODE_PRIVATE
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    fun setForceLogout(value: Boolean) {
        preferences.edit().putBoolean(FORCE_LOGOUT, value).apply()
    }

    fun shouldForceLogout(): Boolean {
        return preferences.getBoolean(FORCE_LOGOUT, true)
    }

}
