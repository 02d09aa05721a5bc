/*
 * Lists thirteen item kinds, from Loading to Empty, with no data or behaviour attached.
 */
package com.lordeza.dhdealer.enums

enum class ItemsBookingDetails {
    Loading,
    Header,
    Transition,
    Version,
    DropDownClose,
    CustomerInfo,
    CustomerHistory,
    CarDetails,
    Snapshot,
    Copy,
    ActionCancel,
    ActionAcceptReject,
    Empty
}
