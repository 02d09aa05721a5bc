/*
 * Says whether an event is active; HelperEventStatus parses it and falls back to Active.
 */
package com.lordeza.dhdealer.enums

enum class EventStatus {
    Active,
    InActive
}
