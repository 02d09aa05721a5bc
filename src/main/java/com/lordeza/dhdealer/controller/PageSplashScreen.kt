/*
 * Shows a splash layout and initializes AppPreferences, ForceLogout and Endpoint. After 1.5
 * seconds on a worker thread, it starts PagePending when a session token is stored and no forced
 * logout is due; otherwise it starts PageLogin.
 */
package com.lordeza.dhdealer.controller

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lordeza.dhdealer.AppPreferences
import com.lordeza.dhdealer.Endpoint
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.Env
import com.lordeza.dhdealer.helper.ForceLogout

class PageSplashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_page_splash_screen)

        AppPreferences.init(this)
        ForceLogout.init(this)
        Endpoint.init(this)

        // Sleeping on a separate thread keeps the main thread free to draw the splash layout
        // during the wait.
        val background = object : Thread() {
            override fun run() {
                try {
                    sleep(1500)

                    val switchToLoginPage = AppPreferences.employee.sessionToken.isEmpty() || ForceLogout.shouldForceLogout()
                    if (!switchToLoginPage) {
                        val intent = Intent(baseContext, PagePending::class.java)
                        startActivity(intent)
                    } else {
                        // An empty token alone also leads here, so shouldForceLogout is checked
                        // again and the endpoint only switches when a forced logout meets Staging.
                        switchEndpointIfForceLogout()
                        val intent = Intent(baseContext, PageLogin::class.java)
                        startActivity(intent)
                    }
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
        }
        background.start()
    }

    private fun switchEndpointIfForceLogout() {
        if (ForceLogout.shouldForceLogout() && Endpoint.getEndpoint() == Env.Staging) {
            Endpoint.switchEndpoint()
        }
    }

}
