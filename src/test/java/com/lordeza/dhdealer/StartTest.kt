/*
 * Starts the app from its launcher intent and follows it to the login page, then checks that a
 * sign-in leads to the pending bookings.
 */
package com.lordeza.dhdealer

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.lordeza.dhdealer.controller.PageLogin
import com.lordeza.dhdealer.controller.PagePending
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {
    /** Starts the app as its launcher does, against the backend stand-in, and prints what a user sees. */
    @Test
    fun launcherShowsSplashThenSignIn() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val start = System.currentTimeMillis()
        @Suppress("UNCHECKED_CAST")
        val splash = launch(Class.forName(launch.component!!.className) as Class<Activity>, launch)
        val next = nextStarted(splash)
        // At least 1500 ms must pass between launching and the next started activity, so the
        // splash must wait before it routes.
        assertTrue(System.currentTimeMillis() - start >= 1500)
        assertEquals(PageLogin::class.java.name, next.component!!.className)
        val login = launch(PageLogin::class.java, next)
        println("Backend stand-in at ${backend.url}; the app shows ${login.javaClass.simpleName}: ${texts(login)}")
        assertEquals("", login.findViewById<EditText>(R.id.editTextUsername).text.toString())
        assertEquals("", login.findViewById<EditText>(R.id.editTextPassword).text.toString())
        assertFalse(login.findViewById<Button>(R.id.buttonLogin).isEnabled)
    }

    @Test
    fun signInShowsTheEmployeesPendingBookings() {
        val next = signIn()
        assertEquals(PagePending::class.java.name, next.component!!.className)
        val pending = launch(PagePending::class.java, next)
        // The list loads after launch, so this polls until the count, a booking number and a
        // customer name all appear.
        idleUntil { texts(pending).containsAll(listOf("บุคเข้าวันนี้ (4)", "#104", "อนันต์ มั่นคง")) }
    }
}
