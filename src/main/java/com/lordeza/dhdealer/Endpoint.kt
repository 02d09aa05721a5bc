package com.lordeza.dhdealer

import android.content.Context
import android.content.SharedPreferences

import com.lordeza.dhdealer.enums.Env

/**
 * Keeps the chosen backend in the same "Lordeza" file as AppPreferences; init must run first.
 */
object Endpoint {
    private const val NAME = "Lordeza"
    private const val MODE = Context.MODE_PRIVATE
    private lateinit var preferences: SharedPreferences
    private const val ENV = "Env"
    private const val PRODUCTION = "Production"
    private const val STAGING = "Staging"
    private const val EMPTY_STRING = ""

    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * url() reflects the new choice immediately.
     */
    fun switchEndpoint() {
        preferences.edit().apply {
            when (getEndpoint()) {
                Env.Production -> putString(ENV, STAGING)
                Env.Staging -> putString(ENV, PRODUCTION)
            }
        }.apply()
    }

    // The system property dhdealer.backend, when set, points every environment at that backend.
    fun url() = System.getProperty("dhdealer.backend") ?: when (getEndpoint()) {
        Env.Production -> "https://backend.dealerapp.example"
        Env.Staging -> "https://backend-dev.dealerapp.example"
    }

    /**
     * Any value other than "Staging", including a missing key, means Production.
     */
    fun getEndpoint(): Env {
        val env = preferences.getString(ENV, EMPTY_STRING) ?: PRODUCTION
        return when (env) {
            STAGING -> Env.Staging
            else -> Env.Production
        }
    }
}
