/*
 * Shows the booking-creation screen: it inflates its layout, then passes the activity to
 * setupBasePage, and treats the toolbar's up arrow as a back press.
 */
package com.lordeza.dhdealer.controller

import android.content.Context
import android.os.Bundle

import com.lordeza.dhdealer.R

class PageCreateBooking: BaseCreateAndUpdateBooking() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_page_create_booking)
        setupBasePage(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

}
