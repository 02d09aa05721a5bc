/*
 * Says whether a branch is active; HelperBranchStatus parses it and falls back to Active.
 */
package com.lordeza.dhdealer.enums

enum class BranchStatus {
    Active,
    InActive;

}
