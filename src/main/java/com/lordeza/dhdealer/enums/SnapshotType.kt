/*
 * Three snapshot kinds, which HelperSnapshotType.init maps strings to, defaulting to Snapshot.
 */
package com.lordeza.dhdealer.enums

enum class SnapshotType {
    Snapshot,
    MergedSnapshot,
    OverriddenSnapshot
}
