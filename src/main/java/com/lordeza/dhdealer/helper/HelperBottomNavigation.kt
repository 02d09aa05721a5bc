/*
 * Wires a bottom navigation bar so that picking a tab replaces the current activity with that
 * tab's page. setupBottomNavigation marks the active tab first and then attaches one shared
 * listener. Each handled tab starts its page, finishes the host activity and turns off the
 * transition animation.
 */
package com.lordeza.dhdealer.helper

import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.controller.PageNotification
import com.lordeza.dhdealer.controller.PagePending
import com.lordeza.dhdealer.controller.PageSchedule
import com.google.android.material.bottomnavigation.BottomNavigationView

class HelperBottomNavigation(val activity: Activity) {

    private val mOnNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.navigation_notification -> {
                    val intent = Intent(activity, PageNotification::class.java)
                    activity.startActivity(intent)
                    // Finishing the host keeps tab pages from piling up on the back stack.
                    activity.finish()
                    activity.overridePendingTransition(0,0)

                    // Returning true lets the bar show the tapped item as selected; an unknown id
                    // returns false and leaves the selection as it was.
                    true
                }
                R.id.navigation_pending -> {
                    val intent = Intent(activity, PagePending::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                    activity.overridePendingTransition(0,0)

                    true
                }
                R.id.navigation_schedule -> {
                    val intent = Intent(activity, PageSchedule::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                    activity.overridePendingTransition(0,0)

                    true
                }
                else -> false
            }
        }
    }

    public fun setupBottomNavigation(bottomNavigation: BottomNavigationView, selectedItemID: Int) {
        // This is set before the listener is attached, so marking the current tab does not
        // relaunch the page that is already open.
        bottomNavigation.selectedItemId = selectedItemID
        bottomNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }
}
