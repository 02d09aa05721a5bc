/*
 * Two plain constants, Pending and Schedule, with no members of their own.
 */
package com.lordeza.dhdealer.enums

enum class Page {
    Pending,
    Schedule
}
