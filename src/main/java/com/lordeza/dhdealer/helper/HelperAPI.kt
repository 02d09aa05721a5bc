/*
 * Points the shared Fuel client at the endpoint URL, optionally adding an Authorization header
 * with the employee session token as read at call time.
 */
package com.lordeza.dhdealer.helper

import com.lordeza.dhdealer.AppPreferences
import com.lordeza.dhdealer.Endpoint
import com.github.kittinunf.fuel.core.FuelManager

class HelperAPI {

    public fun setupBaseAPI() {
        FuelManager.instance.basePath = Endpoint.url()
        FuelManager.instance.baseHeaders = mapOf(
                "Authorization" to AppPreferences.employee.sessionToken
        )
    }

    public fun setupBaseAPIWithoutHeaders() {
        FuelManager.instance.basePath = Endpoint.url()
    }
}
