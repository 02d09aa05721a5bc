/*
 * Callback for an action button that passes the booking state to move to.
 */
package com.lordeza.dhdealer.controller

import com.lordeza.dhdealer.enums.BookingUpdateToState

interface InterfaceActionButton {
    fun onActionButtonClick(state: BookingUpdateToState)
}
