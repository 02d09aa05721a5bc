/*
 * Three service filters, All, Delivery and Pickup, each with a fixed Thai title chosen by an
 * exhaustive when.
 */
package com.lordeza.dhdealer.enums

enum class ScheduleButtonService {
    All,
    Delivery,
    Pickup;

    val title: String
        get() {
            return when (this) {
                All -> "ทั้งหมด"
                Delivery -> "ส่งรถ"
                Pickup -> "คืนรถ"
            }
        }
}
