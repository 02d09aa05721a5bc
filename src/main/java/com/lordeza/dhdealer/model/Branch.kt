package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.BranchStatus
import com.lordeza.dhdealer.enums.HelperBranchStatus
import org.json.JSONObject

/**
 * Help Model: Dealers can create branches so they assign their cars
 */
class Branch {


    /**
     * Builds a branch from an id and a name only; dealership id and status stay null
     * @param id
     * @param name
     */
    constructor(id: Int, name: String?) {

        // This constructor builds a branch from an id and name alone; dealership id and status
        // stay null.
        this.id = id
        this.name = name
        this.dealershipID = null
        this.status = null
    }


    // Id Data of Branch
    var id: Int

    // Name Data of Branch
    var name: String?

    // Dealership id of Branch
    var dealershipID: Int?

    // Status Enum
    var status: BranchStatus?

    /**
     * Constructor this model to init a branch model class and it will only help by simple get properties
     * for class like Car Filter that's it
     * @param data JSONObject instance contains data for branch instance
     * @return this instance of Branch model
     */
    constructor(data: JSONObject) {

        // Only id is required; the other three keys fall back to defaults instead of throwing.
        val id = data.getInt(ID)
        // optString returns "" for a missing name, so a branch parsed from JSON never has a null
        // name.
        val name = data.optString(NAME)
        // optInt returns 0 for a missing dealership id, so this path gives 0 rather than null.
        val dealershipID = data.optInt(DEALERSHIP_ID)
        val status = data.optString(STATUS)

        this.id = id
        this.name = name
        this.dealershipID = dealershipID
        // A missing status reaches the helper as "".
        this.status = HelperBranchStatus().init(status)

    }

    private companion object {
        // Here keys,..
        // Keys for Branch: id
        const val ID = "id"

        // Keys for Branch: name
        const val NAME = "name"

        // Keys for Branch: dealership id
        const val DEALERSHIP_ID = "dealership_id"

        // Keys for Branch: status
        const val STATUS = "status"
    }
}
