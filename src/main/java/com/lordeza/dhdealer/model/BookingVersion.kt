package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.BookingObjectChangedType
import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.helper.HelperModel
import java.util.Date
import org.json.JSONObject

/**
 * Help Model: BookingVersion its model will save the changes to the booking and if any,
 * else everything normal,
 *
 */
class BookingVersion {


    // ID Data
    var id: Int

    // Created At Data
    var createdAt: Date

    // Event Data "update"
    var event: String

    // Object Changes Events
    var objectChanges: List<BookingObjectChanged>

    // The History Action Is From Whom
    var whodunnitUser: Whodunnit?


    /**
     * constructor this Model to be BookingVersion and return instance of it; to reuse it into
     * any class we using this model
     * @param data JSONObject instance contain all the info require for this model to be created and init
     * @throws Exception will may do if data missing any key this model need it
     */
    constructor(data: JSONObject) {

        // ID Data
        val id = data.getInt(ID)

        // Created At Data
        val createdAt = data.getString(CREATED_AT)

        // Event Data "update"
        val event = data.getString(EVENT)

        // init the variable un this instance variable
        this.id = id
        this.createdAt = createdAt.convertToDate()
        this.event = event
        // Parsing the change list can throw, so a version without an object_changes object fails
        // as a whole.
        this.objectChanges = this.generateObjectChanges(data)
        // The user who made the change is optional and may stay null.
        this.whodunnitUser = HelperModel().getWhodunnitVariableFrom(data, WHODUNNIT_USER)

    }

    /**
     * function help to generate a list of object changes
     * is it analyze the booking and getting the objects changed thing
     * @param data JSONObject need to data needed for this model
     * @throws Exception if data has no object changes object
     * @return list of Object Changed that happen into the booking
     */
    private fun generateObjectChanges(data: JSONObject) : List<BookingObjectChanged> {
        // This lookup is outside every try block, so a missing object_changes throws to the
        // caller, unlike the per-field checks below.
        val objectChanges = data.getJSONObject(OBJECT_CHANGES)
        val bookingsObjectChanged = ArrayList<BookingObjectChanged>()

        // Note Check
        try {
            // The array is fetched only to test that the key exists and is an array; when it
            // doesn't, the catch skips this change type silently, as it also does for a failing
            // BookingObjectChanged.
            objectChanges.getJSONArray(
                NOTE
            )
            // A note change is kept only if its old or new value is non-empty, so a note that
            // stayed blank produces no entry.
            val changedObject = BookingObjectChanged(data, BookingObjectChangedType.Note)
            if (changedObject.newValue != "" || changedObject.oldValue != "") {
                bookingsObjectChanged.add(changedObject)
            }
        } catch (e: Exception) {
        }

        // Dealer Note
        try {
            objectChanges.getJSONArray(
                DEALER_NOTE
            )
            // Dealer note changes get no empty-value filter and are added whenever the key is
            // present.
            bookingsObjectChanged.add(BookingObjectChanged(data, BookingObjectChangedType.DealerNote))
        } catch (e: Exception) {
        }

        // Booking Begin Check
        try {
            objectChanges.getJSONArray(
                BOOKING_BEGIN
            )
            bookingsObjectChanged.add(BookingObjectChanged(data, BookingObjectChangedType.BookingBegin))
        } catch (e: Exception) {
        }

        // Booking End Check
        try {
            objectChanges.getJSONArray(
                BOOKING_END
            )
            bookingsObjectChanged.add(BookingObjectChanged(data, BookingObjectChangedType.BookingEnd))
        } catch (e: Exception) {
        }

        // Car ID Check
        try {
            objectChanges.getJSONArray(
                CAR_ID
            )
            bookingsObjectChanged.add(BookingObjectChanged(data, BookingObjectChangedType.Car))
        } catch (e: Exception) {
        }

        // The order is fixed: note, dealer note, begin, end, car. If no key is present the list is
        // empty, never null.
        return bookingsObjectChanged
    }

    private companion object {

        // Key ID
        const val ID = "id"

        // Key Created At
        const val CREATED_AT = "created_at"

        // Key Event
        const val EVENT = "event"

        // Key Object Changes
        const val OBJECT_CHANGES = "object_changes"

        // Key Whodunnit User
        const val WHODUNNIT_USER = "whodunnit_user"

        const val NOTE = "note"

        const val DEALER_NOTE = "dealer_note"

        const val BOOKING_BEGIN = "booking_begin"
        const val BOOKING_END = "booking_end"

        const val CAR_ID = "car_id"

    }

}
