package com.lordeza.dhdealer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lordeza.dhdealer.controller.PageLogin
import com.lordeza.dhdealer.model.Singleton
import com.squareup.picasso.PicassoProvider
import dealerbackend.Backend
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs each test against a fresh backend stand-in that the app is pointed at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend().start()
        System.setProperty("dhdealer.backend", backend.url)
        Singleton.reset()
        // Android starts the manifest's providers with the app; Robolectric leaves it to the host.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("dhdealer.backend")
    }

    /** Lets the main looper and Fuel's threads run until the condition holds. */
    fun idleUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out; last toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
    }

    /** Lets the main looper draw what the last action changed. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent ?: Intent()).setup().get()

    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        idleUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** Signs in through PageLogin and returns the intent of the page it opens. */
    fun signIn(email: String = "somchai@dealer.example", password: String = "secret123"): Intent {
        val login = launch(PageLogin::class.java)
        login.findViewById<EditText>(R.id.editTextUsername).setText(email)
        login.findViewById<EditText>(R.id.editTextPassword).setText(password)
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        return nextStarted(login)
    }

    /** The texts a user sees on the activity, top to bottom. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
