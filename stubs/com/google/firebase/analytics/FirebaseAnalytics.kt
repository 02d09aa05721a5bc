// Stand-in for Firebase Analytics, which needs a Firebase project's keys and Google's servers:
// it keeps the events and user properties in memory and writes them to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    val events = mutableListOf<Pair<String, Bundle?>>()
    val userProperties = mutableMapOf<String, String?>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
        Log.d("FirebaseAnalytics", "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    companion object {
        private val instance = FirebaseAnalytics()

        // Called from field initialisers before an activity has a context, so the context is not read.
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
