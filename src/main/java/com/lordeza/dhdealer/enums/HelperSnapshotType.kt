/*
 * Maps a snapshot-type string to SnapshotType by exact match, and any unknown string yields
 * Snapshot.
 */
package com.lordeza.dhdealer.enums

class HelperSnapshotType {
    fun init(typeString: String): SnapshotType {
        return when (typeString) {
            "overridden_snapshot" -> SnapshotType.OverriddenSnapshot
            "merged_snapshot" -> SnapshotType.MergedSnapshot
            "snapshot" -> SnapshotType.Snapshot
            else -> SnapshotType.Snapshot
        }
    }
}
