/*
 * Names the three snapshots of the details page: default, discount and summary.
 */
package com.lordeza.dhdealer.enums

enum class DetailsPageSnapshot {
    Default,
    Discount,
    Summary
}
