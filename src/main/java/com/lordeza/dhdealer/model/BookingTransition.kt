package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.BookingState
import com.lordeza.dhdealer.enums.HelperBookingState
import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.helper.HelperModel
import java.util.Date
import org.json.JSONObject

/**
 * Help: Every Booking has a history of transition;
 * For example: Booking created with pending state
 *              when the Partner Dealer receive the Booking, history display that the Booking
 *              changed to received state
 *              Also the user could change the booking to rejected, then the booking state change
 *              to again pending and then received then rejected and so on and so forth...
 *
 */
class BookingTransition {

    // ID Data
    var id: Int

    /// Created At Data
    var createdAt: Date

    // Updated At Data
    var updatedAt: Date

    // To State Data
    var toState: BookingState

    // Metadata JSON Actor returned to actor variable
    var actor: Actor?

    /**
     * Help: Constructors this model to return this instance
     * @param data JSONObject JSONObject instance for sub objects
     * @exception Exception throw error if data is missing to init this model
     * @return return this instance after init variable
     */
    constructor(data: JSONObject) {


        // ID Data;
        val id = data.getInt(ID)

        /// Created At Data
        val createdAtString = data.getString(CREATED_AT)

        // Updated At Data
        val updatedAtString = data.getString(UPDATED_AT)

        // To State Data
        val toStateString = data.getString(TO_STATE)

        // Metadata JSON Object return to variable metadataObject
        val metadataObject = data.getJSONObject(METADATA)

        // Every key is read before any field is set, so a missing or mistyped id, date, state or
        // metadata makes the org.json getter throw and no half-built transition is returned.
        this.id = id
        this.createdAt = createdAtString.convertToDate()
        this.updatedAt = updatedAtString.convertToDate()

        // The raw state string goes to the helper exactly as the server sent it.
        this.toState = HelperBookingState().init(toStateString)

        // Metadata itself is required because getJSONObject throws without it; only the actor
        // inside it lands in a nullable field.
        this.actor = HelperModel().getActorVariableFrom(metadataObject, ACTOR)


    }

    /**
     * These keys must match the server's JSON field names exactly.
     */
    private companion object {

        // ID Keys
        const val ID = "id"

        // Updated At Keys
        const val UPDATED_AT = "updated_at"

        // Created At Keys
        const val CREATED_AT = "created_at"

        // To State Keys
        const val TO_STATE = "to_state"

        // Metadata Keys Return JSON Object
        const val METADATA = "metadata"

        /**
         * Metadata Keys
         * Actor Keys inside Metadata Keys
         */

        const val ACTOR = "actor"

    }

}
