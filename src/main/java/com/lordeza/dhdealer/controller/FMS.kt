/*
 * Firebase messaging service whose token callback only defers to the base class.
 */
package com.lordeza.dhdealer.controller

import com.google.firebase.messaging.FirebaseMessagingService

class FMS : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

}
