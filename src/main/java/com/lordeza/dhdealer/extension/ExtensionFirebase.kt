/*
 * Thin wrappers over FirebaseAnalytics: one stores the email under a fixed user property, and one
 * logs an event by its key.
 */
package com.lordeza.dhdealer.extension

import android.os.Bundle

import com.lordeza.dhdealer.enums.FirebaseEvent
import com.google.firebase.analytics.FirebaseAnalytics

fun FirebaseAnalytics.setUserProperty(email: String) {
    this.setUserProperty("dealer_emails", email)
}

fun FirebaseAnalytics.log(event: FirebaseEvent, bundle: Bundle?) {
    this.logEvent(event.key, bundle)
}
