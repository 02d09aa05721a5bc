// Stand-in for Firebase Instance ID, which needs Google's servers: the install's token is made
// once, kept in the app's preferences and handed to success listeners on the main thread.
package com.google.firebase.iid

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class InstanceIdResult(val token: String)

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class InstanceIdTask {
    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<InstanceIdResult>): InstanceIdTask {
        val preferences = activity.applicationContext.getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE)
        val token = preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY, it).apply()
        }
        Handler(Looper.getMainLooper()).post { listener.onSuccess(InstanceIdResult(token)) }
        return this
    }

    private companion object {
        const val KEY = "token"
    }
}

class FirebaseInstanceId private constructor() {
    val instanceId: InstanceIdTask get() = InstanceIdTask()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
