/*
 * Turns a booking snapshot JSON object into a list of SnapshotDate entries plus seven
 * SnapshotPrice values and a grace period count. The constructor reads every key with org.json's
 * throwing getters before it assigns any property, so a missing key raises JSONException and no
 * object is built. Two computed properties work from the prices' integer values: one splits the
 * grace price by the grace count, and the other adds up four of the prices.
 */
package com.lordeza.dhdealer.model

import org.json.JSONObject

class SnapshotDetails(data: JSONObject) {

    var dates: List<SnapshotDate>
    var gracePeriodCount: Int
    var gracePeriodPrice: SnapshotPrice
    var totalPrice: SnapshotPrice
    var deliveryPrice: SnapshotPrice
    var pickupPrice: SnapshotPrice
    var grandTotalPrice: SnapshotPrice
    var depositPrice: SnapshotPrice

    /**
     * Integer division truncates, so a price of 250 over a count of 3 gives 83. A count or price
     * of zero or less returns 0, which also avoids dividing by zero.
     */
    val gracePeriodPricePerHour: Int
        get() {
            val divisor = gracePeriodCount
            val dividend = gracePeriodPrice.valueInt

            if (divisor <= 0 || dividend <= 0) return 0
            return dividend / divisor
        }

    /**
     * Adds only the total, grace, delivery and pickup prices, leaving out grandTotalPrice and
     * depositPrice. For example, 1000 + 200 + 50 + 50 gives 1300.
     */
    val grandTotalPriceWithoutCoupon: Int
        get() =
            totalPrice.valueInt + gracePeriodPrice.valueInt + deliveryPrice.valueInt + pickupPrice.valueInt

    /**
     * COUNT and PRICE are looked up inside the grace_period object, not at the top level.
     */
    private companion object {
        const val DATES = "dates"
        const val COUNT = "count"
        const val GRACE_PERIOD = "grace_period"
        const val PRICE = "price"
        const val TOTAL_PRICE = "total_price"
        const val DELIVERY_PRICE = "delivery_price"
        const val PICKUP_PRICE = "pickup_price"
        const val GRAND_TOTAL_PRICE = "grand_total_price"
        const val DEPOSIT_PRICE = "deposit_price"
    }

    init {
        val field = mutableListOf<SnapshotDate>()
        var innerData: JSONObject
        val arrayOfDates = data.getJSONArray(DATES)
        val gracePeriodJsonObject = data.getJSONObject(GRACE_PERIOD)
        val gracePeriodPriceJsonObject = gracePeriodJsonObject.getJSONObject(PRICE)
        val totalPriceJsonObject = data.getJSONObject(TOTAL_PRICE)
        val deliveryPriceJsonObject = data.getJSONObject(DELIVERY_PRICE)
        val pickupPriceJsonObject = data.getJSONObject(PICKUP_PRICE)
        val grandTotalPriceJsonObject = data.getJSONObject(GRAND_TOTAL_PRICE)
        val depositJsonObject = data.getJSONObject(DEPOSIT_PRICE)
        val count = gracePeriodJsonObject.getInt(COUNT)
        val gracePeriodPriceValue = SnapshotPrice(gracePeriodPriceJsonObject)
        val totalPriceValue = SnapshotPrice(totalPriceJsonObject)
        val deliveryPriceValue = SnapshotPrice(deliveryPriceJsonObject)
        val pickupPriceValue = SnapshotPrice(pickupPriceJsonObject)
        val grandTotalPriceValue = SnapshotPrice(grandTotalPriceJsonObject)
        val depositPriceValue = SnapshotPrice(depositJsonObject)

        // Builds one SnapshotDate per array element in index order. An empty array gives an empty
        // list.
        var index = 0
        val length = arrayOfDates.length()
        while (index < length) {
            innerData = arrayOfDates.getJSONObject(index)
            field.add(SnapshotDate(innerData))
            index++
        }

        dates = field
        gracePeriodCount = count
        gracePeriodPrice = gracePeriodPriceValue
        totalPrice = totalPriceValue
        deliveryPrice = deliveryPriceValue
        pickupPrice = pickupPriceValue
        grandTotalPrice = grandTotalPriceValue
        depositPrice = depositPriceValue
    }
}
