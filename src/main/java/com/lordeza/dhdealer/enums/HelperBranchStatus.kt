/*
 * Parses "active" or "inactive"; any other string falls back to Active, so an unknown value never
 * marks a branch inactive.
 */
package com.lordeza.dhdealer.enums

class HelperBranchStatus {
    fun init(branchStatus: String): BranchStatus {
        return when(branchStatus) {
            "active" -> BranchStatus.Active
            "inactive" -> BranchStatus.InActive
            else -> BranchStatus.Active
        }
    }
}
