/*
 * Today and Tomorrow buttons, each returning a fixed Thai title from its getter.
 */
package com.lordeza.dhdealer.enums

enum class ScheduleButtonTimeline {
    Today,
    Tomorrow;

    val title: String
        get() {
            return when (this) {
                Today -> "วันนี้"
                Tomorrow -> "พรุ่งนี้"
            }
        }
}
