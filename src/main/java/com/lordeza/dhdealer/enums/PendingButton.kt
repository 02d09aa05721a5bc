/*
 * Two buttons, each returning a fixed Thai title from a when over the constant.
 */
package com.lordeza.dhdealer.enums

enum class PendingButton {
    Today,
    Previous;

    val title: String
        get() {
            return when(this) {
                Today -> "บุคเข้าวันนี้"
                Previous -> "ทั้งหมด"
            }
        }
}
