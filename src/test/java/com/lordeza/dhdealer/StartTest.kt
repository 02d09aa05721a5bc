package com.lordeza.dhdealer

import android.widget.Button
import android.widget.EditText
import com.lordeza.dhdealer.controller.PageLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSplashThenSignIn() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val start = System.currentTimeMillis()
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
        var next = shadowOf(splash).nextStartedActivity
        while (next == null && System.currentTimeMillis() - start < 5000) { Thread.sleep(50); next = shadowOf(splash).nextStartedActivity }
        assert(System.currentTimeMillis() - start >= 1400)
        assertEquals(PageLogin::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(PageLogin::class.java, next).setup().get()
        assertEquals("", login.findViewById<EditText>(R.id.editTextUsername).text.toString())
        assertFalse(login.findViewById<Button>(R.id.buttonLogin).isEnabled)
    }
}
