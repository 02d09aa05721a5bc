/*
 * Keeps app-wide state for the signed-in employee: its branch list and dealership, copied by set,
 * and the current branch choice.
 */
package com.lordeza.dhdealer.model

object Singleton {
    // branches
    private var selectedBranch: Branch? = null
    var branches = mutableListOf<Branch>()
        private set

    // dealership
    private var dealership: Dealership? = null

    // all
    private val branchDefault = Branch(0, "แสดงสาขาทั้งหมด")

    fun set(employee: Employee) {
        branches = employee.branches.toMutableList()
        dealership = employee.dealership
    }

    var currentBranch: Branch
        get() {
            return selectedBranch ?: branchDefault
        }
        set(value) {
            selectedBranch = value
        }

    val dealershipName: String
        get() {
            return dealership?.name ?: ""
        }

    fun reset() {
        // After reset the default branch is stored as the selection, so isSelectedBranch returns
        // false until another branch is set.
        currentBranch = branchDefault
        branches = mutableListOf()
        dealership = null
    }

    /**
     * True only when a branch has been set and its id is not 0, so the default entry never counts
     * as a selection.
     */
    fun isSelectedBranch(): Boolean {
            return (
                selectedBranch?.id != null && (
                    selectedBranch == null ||
                        selectedBranch?.id != 0
                    )
                )
        }
}
