// Stand-in for Firebase Analytics, which needs a Firebase project's keys and Google's servers:
// events and user properties go to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.d("FirebaseAnalytics", "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.d("FirebaseAnalytics", "user property $name=$value")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        // Called from field initialisers before an activity has a context, so the context is not read.
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
