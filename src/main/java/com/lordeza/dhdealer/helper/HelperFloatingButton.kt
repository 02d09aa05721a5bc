/*
 * Attaches click handlers to floating action buttons. Each handler logs an analytics event and
 * then opens either the spreadsheet page or the edit page for one booking. The host activity stays
 * open in both cases.
 */
package com.lordeza.dhdealer.helper

import android.app.Activity
import android.content.Intent
import android.view.View
import com.lordeza.dhdealer.controller.PageEditBooking
import com.lordeza.dhdealer.controller.PageSpreadsheet
import com.lordeza.dhdealer.enums.FirebaseEvent
import com.lordeza.dhdealer.enums.IntentName
import com.lordeza.dhdealer.extension.log
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics

class HelperFloatingButton(val activity: Activity) {

    /**
     * The analytics instance is created on the first click, not when the helper is built.
     */
    private val firebase by lazy { FirebaseAnalytics.getInstance(activity) }

    public fun setupGoToSpreadsheetPage(floatingActionButton: FloatingActionButton) {

        val listener = View.OnClickListener { loadingSpreadsheetPage() }

        floatingActionButton.setOnClickListener(listener)
    }

    public fun setupGoToEditPage(floatingActionButton: FloatingActionButton, bookingID: Int) {

        val listener = View.OnClickListener { loadingEditPage(bookingID) }

        floatingActionButton.setOnClickListener(listener)
    }

    private fun loadingSpreadsheetPage() {

        firebase.log(FirebaseEvent.OpenTablePage, null)

        val intent = Intent(activity, PageSpreadsheet::class.java)
        activity.startActivity(intent)
    }

    private fun loadingEditPage(bookingID: Int) {

        firebase.log(FirebaseEvent.OpenEditBooking, null)

        val intent = Intent(activity, PageEditBooking::class.java)
        intent.putExtra(IntentName.BookingID.name, bookingID)
        // The edit page is started for a result under request code 32768, so the host's
        // onActivityResult must check for that same code.
        activity.startActivityForResult(intent, 32768)
    }
}
