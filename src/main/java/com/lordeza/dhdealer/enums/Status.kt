/*
 * Two statuses, each paired with its lowercase string form in en.
 */
package com.lordeza.dhdealer.enums

enum class Status(val en: String) {
    Active("active"),
    InActive("inactive");
}
