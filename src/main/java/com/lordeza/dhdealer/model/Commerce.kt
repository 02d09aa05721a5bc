/*
 * Builds a commerce model from JSON that holds three snapshot detail objects, a discount price, an
 * optional discount remark and the current snapshot type. Every nested object is wrapped in its
 * own model class. The current_snapshot string is turned into a SnapshotType by
 * HelperSnapshotType.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.HelperSnapshotType
import com.lordeza.dhdealer.enums.SnapshotType
import com.lordeza.dhdealer.helper.HelperModel
import org.json.JSONObject

class Commerce(data: JSONObject) {

    val snapshot: SnapshotDetails
    val mergedSnapshot: SnapshotDetails
    val overriddenSnapshot: SnapshotDetails
    val discountPrice : SnapshotPrice
    val discountRemark : String?
    val currentSnapshot: SnapshotType

    companion object {
        const val SNAPSHOT = "snapshot"
        const val MERGED_SNAPSHOT = "merged_snapshot"
        const val OVERRIDDEN_SNAPSHOT = "overridden_snapshot"
        const val DISCOUNT_PRICE = "discount_price"
        const val DISCOUNT_REMARK = "discount_remark"
        const val CURRENT_SNAPSHOT = "current_snapshot"
    }

    /**
     * The getJSONObject and getString calls throw JSONException if a key is missing or has the
     * wrong type. Only the discount remark, read through HelperModel, is optional.
     */
    init {
        val snapshotObject = data.getJSONObject(SNAPSHOT)
        val mergedSnapshotObject = data.getJSONObject(MERGED_SNAPSHOT)
        val overriddenSnapshotObject = data.getJSONObject(OVERRIDDEN_SNAPSHOT)
        val discountPriceObject = data.getJSONObject(DISCOUNT_PRICE)
        val currentSnapshotString = data.getString(CURRENT_SNAPSHOT)

        snapshot = SnapshotDetails(snapshotObject)
        mergedSnapshot = SnapshotDetails(mergedSnapshotObject)
        overriddenSnapshot = SnapshotDetails(overriddenSnapshotObject)
        discountPrice = SnapshotPrice(discountPriceObject)
        discountRemark = HelperModel().getStringVariableFrom(data, DISCOUNT_REMARK)

        // The raw current_snapshot string is mapped to a SnapshotType.
        val helperSnapshotType = HelperSnapshotType()
        currentSnapshot = helperSnapshotType.init(currentSnapshotString)

    }

}
