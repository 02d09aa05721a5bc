/*
 * Parses "active" or "inactive"; any other string, including other casings, counts as Active.
 */
package com.lordeza.dhdealer.enums

class HelperEventStatus {
    fun init(status: String): EventStatus {
        return when(status) {
            "active" -> EventStatus.Active
            "inactive" -> EventStatus.InActive
            else -> EventStatus.Active
        }
    }
}
