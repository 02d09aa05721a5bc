package com.lordeza.dhdealer.model

import org.json.JSONObject

/**
 * Help Model: it's used to display the car with it's Pricing
 */
class CarAndPricing {

    // Car
    var car: Car

    // Pricing
    var pricing: SnapshotDetails

    // constructor this model
    constructor(data: JSONObject) {

        // Car
        val car = data.getJSONObject(CAR)

        // Pricing
        val pricing = data.getJSONObject(PRICING)

        // Here car and pricing are nested objects under their own keys, unlike CarAndBookings.
        this.car = Car(car)
        this.pricing = SnapshotDetails(pricing)

    }

    /**
     * This constructor combines parts that are already parsed, with no JSON lookup.
     */
    constructor(car: Car, pricing: SnapshotDetails) {

        this.car = car
        this.pricing = pricing

    }


    // Help Model Keys
    private companion object {

        const val CAR = "car"
        const val PRICING = "pricing"

    }

}
