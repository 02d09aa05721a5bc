/*
 * Maps a status string to Status: only "inactive" gives InActive, and every other string gives
 * Active.
 */
package com.lordeza.dhdealer.enums

class HelperStatus {
    fun init(status: String): Status {
        return when (status) {
            "active" -> Status.Active
            "inactive" -> Status.InActive
            else -> Status.Active
        }
    }
}
