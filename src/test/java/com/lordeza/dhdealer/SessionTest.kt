/*
 * Drives the app's session handling under Robolectric, from the splash and the login form through
 * the drawer, the branch choice and logout. Tests read and change the backend's JSON records in
 * place through backend.list, so a record can be altered before a page launches to see how the app
 * reacts. App-wide state in AppPreferences, Singleton, Endpoint and ForceLogout is asserted
 * directly after each action. Work that finishes later, such as registering or deactivating a
 * device token, is awaited with idleUntil rather than checked at once.
 */
package com.lordeza.dhdealer

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.lordeza.dhdealer.controller.PageLogin
import com.lordeza.dhdealer.controller.PagePending
import com.lordeza.dhdealer.controller.PageSchedule
import com.lordeza.dhdealer.controller.PageSplashScreen
import com.lordeza.dhdealer.enums.Env
import com.lordeza.dhdealer.helper.ForceLogout
import com.lordeza.dhdealer.model.Singleton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SessionTest : AppTest() {
    /**
     * Builds the list afresh on each call, so a check polled by idleUntil sees token records added
     * or changed since the test began.
     */
    private fun tokens() = backend.list("device_tokens")

    /**
     * Returns the stored record itself, not a copy, so a put on it changes what the backend
     * answers next; first throws if no employee has this id.
     */
    private fun employee(id: Int): JSONObject = backend.list("employees").first { it.getInt("id") == id }

    /**
     * Full class name of the activity that the given one asked to start; the !! fails the test
     * when that intent names no component.
     */
    private fun className(activity: Activity) = nextStarted(activity).component!!.className

    private fun pendingPage(): PagePending {
        val page = launch(PagePending::class.java, signIn())
        idleUntil { Singleton.branches.isNotEmpty() }
        return page
    }

    @Test
    fun splashOpensPendingWithASessionAndLoginOnStagingForcedLogout() {
        signIn()
        assertEquals(PagePending::class.java.name, className(launch(PageSplashScreen::class.java)))

        Endpoint.switchEndpoint()
        // With the endpoint switched and a forced logout pending, the splash must go to PageLogin
        // despite the session signed in above, and the endpoint must read Env.Production
        // afterwards.
        ForceLogout.setForceLogout(true)
        assertEquals(PageLogin::class.java.name, className(launch(PageSplashScreen::class.java)))
        assertEquals(Env.Production, Endpoint.getEndpoint())
    }

    @Test
    fun doneOnPasswordSignsInStoresEmployeeAndRegistersDeviceToken() {
        val login = launch(PageLogin::class.java)
        val button = login.findViewById<Button>(R.id.buttonLogin)
        login.findViewById<EditText>(R.id.editTextUsername).setText("somchai@dealer.example")
        // The button stays disabled while the password field is empty and is enabled once both
        // fields hold text.
        assertFalse(button.isEnabled)
        login.findViewById<EditText>(R.id.editTextPassword).setText("secret123")
        assertTrue(button.isEnabled)
        login.findViewById<EditText>(R.id.editTextPassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(PagePending::class.java.name, className(login))
        assertEquals("somchai@dealer.example", AppPreferences.employee.email)
        assertFalse(ForceLogout.shouldForceLogout())
        // The token is registered after the page change, so this waits until a record for employee
        // 11 holds the app's stored token and is active.
        idleUntil { tokens().any { it.getInt("user_id") == 11 && it.getString("token") == AppPreferences.getFCMToken() && it.getBoolean("active") } }
    }

    @Test
    fun signInRefusesWrongPasswordAndInactiveEmployee() {
        val login = launch(PageLogin::class.java)
        fun submit(email: String, password: String) {
            // Clearing earlier toasts lets the wait below end only on a toast raised by this
            // submit.
            ShadowToast.reset()
            login.findViewById<EditText>(R.id.editTextUsername).setText(email)
            login.findViewById<EditText>(R.id.editTextPassword).setText(password)
            login.findViewById<Button>(R.id.buttonLogin).performClick()
            idleUntil { ShadowToast.getLatestToast() != null }
        }
        submit("somchai@dealer.example", "wrong")
        assertEquals("เข้าสู่ระบบ", login.findViewById<Button>(R.id.buttonLogin).text.toString())
        submit("former@dealer.example", "secret123")
        // This account is refused with its own message, and neither refusal may start another
        // activity.
        assertEquals("user นี้ไม่สามารถใช้งานได้", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    @Test
    fun aStillThreeFingerTouchOnTheLogoTogglesStagingOnce() {
        val login = launch(PageLogin::class.java)
        val logo = login.findViewById<View>(R.id.imageLogo)
        // Every event shares one down time and event time, and the pointers keep fixed
        // coordinates, so the gesture has no duration and no movement.
        val time = SystemClock.uptimeMillis()
        val properties = Array(3) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(3) { MotionEvent.PointerCoords().apply { x = 10f * it; y = 10f } }
        fun touch(action: Int, fingers: Int) = logo.dispatchTouchEvent(MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(MotionEvent.ACTION_DOWN, 1)
        // The pointer index sits in the action's high bits: ACTION_POINTER_DOWN is 5 and the shift
        // is 8, so this second finger gives 5 or 256 = 261 and the third gives 517.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        touch(MotionEvent.ACTION_POINTER_DOWN or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3)
        touch(MotionEvent.ACTION_POINTER_UP or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        touch(MotionEvent.ACTION_UP, 1)
        // One full down-and-up of three fingers must switch to staging exactly once, show the
        // staging text and add the suffix to the version label.
        assertEquals(Env.Staging, Endpoint.getEndpoint())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.textStaging).visibility)
        assertEquals("v.1.12.11 staging", login.findViewById<TextView>(R.id.AppVersion).text.toString())
    }

    @Test
    fun drawerShowsTheEmployeeFromTheBackend() {
        val page = pendingPage()
        val navigation = page.findViewById<NavigationView>(R.id.nav_view)
        assertEquals("สมชาย ใจดี", navigation.getHeaderView(0).findViewById<TextView>(R.id.nav_header_textView).text.toString())
        assertEquals("somchai@dealer.example", navigation.menu.findItem(R.id.menu_item_email).title.toString())
        assertEquals("manager", navigation.menu.findItem(R.id.menu_item_role).title.toString())
        assertEquals("v.1.12.11", navigation.menu.findItem(R.id.menu_item_app_version).title.toString())
        assertTrue(navigation.menu.findItem(R.id.menu_item_branch).isVisible)
    }

    @Test
    fun anEmployeeMadeInactiveOrWithANewPasswordResetIsLoggedOut() {
        val next = signIn()
        // The record is changed before PagePending launches with the signed-in intent; the page
        // must then open PageLogin and leave the stored session token empty.
        employee(11).put("status", "inactive")
        assertEquals(PageLogin::class.java.name, className(launch(PagePending::class.java, next)))
        assertEquals("", AppPreferences.employee.sessionToken)

        employee(11).put("status", "active")
        // The account is active again and freshly signed in, so only the password reset time set
        // below can cause the second logout.
        val again = signIn()
        Singleton.reset()
        employee(11).put("reset_password_sent_at", "2026-01-01T10:00:00Z")
        assertEquals(PageLogin::class.java.name, className(launch(PagePending::class.java, again)))
    }

    @Test
    fun choosingABranchListsActiveBranchesAndReloadsWithTheChosenOne() {
        val page = pendingPage()
        // As a user does, wait for the first page: a reply still on its way would add the old branch's cards.
        idleUntil { texts(page).contains("บุคเข้าวันนี้ (4)") }
        val navigation = page.findViewById<NavigationView>(R.id.nav_view)
        // The branch item opens a list dialog: the all-branches entry first, then exactly these
        // two branches in this order.
        page.onNavigationItemSelected(navigation.menu.findItem(R.id.menu_item_branch))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val names = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("แสดงสาขาทั้งหมด", "สาขาสุวรรณภูมิ", "สาขาดอนเมือง"), names)
        shadowOf(dialog.listView).performItemClick(2)
        assertEquals("สาขาดอนเมือง", page.findViewById<TextView>(R.id.text_view_branch).text.toString())
        assertEquals(2, Singleton.currentBranch.id)
        // Picking the third entry reloads for that branch: the count drops from 4 to 2 and the
        // plates of the other branch's cars are gone.
        idleUntil { texts(page).contains("บุคเข้าวันนี้ (2)") }
        assertTrue(texts(page).none { it == "[กข 1234]" || it == "[กค 5678]" })
    }

    @Test
    fun logoutConfirmedDeactivatesTheTokenAndOpensLogin() {
        val page = pendingPage()
        val navigation = page.findViewById<NavigationView>(R.id.nav_view)
        page.onNavigationItemSelected(navigation.menu.findItem(R.id.menu_item_logout))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("somchai@dealer.example", AppPreferences.employee.email)

        // The negative button above kept the session; confirming here opens PageLogin, empties the
        // session token and resets the current branch id to 0.
        page.onNavigationItemSelected(navigation.menu.findItem(R.id.menu_item_logout))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(PageLogin::class.java.name, className(page))
        assertEquals("", AppPreferences.employee.sessionToken)
        assertEquals(0, Singleton.currentBranch.id)
        // Deactivation finishes later; single also fails the test unless exactly one token record
        // exists.
        idleUntil { tokens().single().getBoolean("active").not() }
    }

    @Test
    fun bottomNavigationOpensTheOtherPageAndFinishesThisOne() {
        val page = pendingPage()
        val bottom = page.findViewById<BottomNavigationView>(R.id.navigationView)
        // The pending tab starts selected; setting another id takes the same path as a tap, which
        // must start PageSchedule and finish this page.
        assertEquals(R.id.navigation_pending, bottom.selectedItemId)
        bottom.selectedItemId = R.id.navigation_schedule
        assertEquals(PageSchedule::class.java.name, className(page))
        assertTrue(page.isFinishing)
    }
}
