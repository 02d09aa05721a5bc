/*
 * Decodes one recorded change to a booking into an old value and a new value. The caller's
 * objectType selects which field is read. Note, dealer note, begin and end each come from a
 * two-element [old, new] array inside object_changes, and the date types are parsed with
 * convertToDateType3S. Car changes come from a separate top-level pair of car objects. Both values
 * start as empty strings and keep that default whenever a case does not replace them.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.enums.BookingObjectChangedType
import com.lordeza.dhdealer.extension.convertToDateType3S
import java.text.ParseException
import org.json.JSONObject

class BookingObjectChanged @Throws(ParseException::class) constructor(data: JSONObject, objectType: BookingObjectChangedType){
    /**
     * Holds whatever the selected case stored: raw note values, converted dates, a Car, or the ""
     * default.
     */
    var oldValue: Any?
    var newValue: Any
    var objectType: BookingObjectChangedType

    init {
        // object_changes is read for every type, even Car, which never uses it, so a missing key
        // throws JSONException in all cases.
        val objectChangesObject = data.getJSONObject(OBJECT_CHANGES)
        // For types that fall to the else branch, both values stay "".
        var oldValue: Any? = ""
        var newValue: Any = ""
        when(objectType) {
            BookingObjectChangedType.Note -> {
                val noteArray = objectChangesObject.getJSONArray(NOTE)
                // isNull is true for a JSON null; skipping it keeps oldValue as "" instead of
                // storing JSONObject.NULL.
                if(noteArray.isNull(0).not()) {
                    oldValue = noteArray.get(0)
                }
                // get(1) throws JSONException if the array has fewer than two entries.
                newValue = noteArray.get(1)
            }
            BookingObjectChangedType.DealerNote -> {
                val dealerNoteArray = objectChangesObject.getJSONArray(DEALER_NOTE)
                if(dealerNoteArray.isNull(0).not()) {
                    oldValue = dealerNoteArray.get(0)
                }
                newValue = dealerNoteArray.get(1)
            }
            BookingObjectChangedType.BookingEnd -> {
                val bookingEndArray = objectChangesObject.getJSONArray(BOOKING_END)
                val bookingEndString = bookingEndArray.get(0)
                val newBookingEndString = bookingEndArray.get(1)
                // A JSON null entry is not a String, so the "" default is kept. For example,
                // [null, "<date>"] gives oldValue "" and newValue the parsed date.
                if(bookingEndString is String){
                    oldValue = bookingEndString.convertToDateType3S()
                }
                if(newBookingEndString is String) {
                    newValue = newBookingEndString.convertToDateType3S()
                }
            }
            BookingObjectChangedType.BookingBegin -> {
                val bookingBeginArray = objectChangesObject.getJSONArray(BOOKING_BEGIN)
                val bookingBeginString = bookingBeginArray.get(0)
                val newBookingBeginString = bookingBeginArray.get(1)
                if(bookingBeginString is String){
                    oldValue = bookingBeginString.convertToDateType3S()
                }
                if(newBookingBeginString is String) {
                    newValue = newBookingBeginString.convertToDateType3S()
                }
            }
            BookingObjectChangedType.Car -> {
                // The car pair is read from the top-level data object, not from object_changes,
                // and index 0 is the old car, 1 the new one.
                val objectChangedToCar = data.getJSONArray(OBJECT_CHANGED_TO_CAR)
                val oldCarJson = objectChangedToCar.getJSONObject(0)
                val newCarJson = objectChangedToCar.getJSONObject(1)
                oldValue = Car(oldCarJson)
                newValue = Car(newCarJson)
            }
            else -> {}
        }
        this.oldValue = oldValue
        this.newValue = newValue
        this.objectType = objectType
    }
    companion object {
        const val OBJECT_CHANGES = "object_changes"
        const val NOTE = "note"
        const val DEALER_NOTE = "dealer_note"
        const val BOOKING_END = "booking_end"
        const val BOOKING_BEGIN = "booking_begin"
        const val OBJECT_CHANGED_TO_CAR = "object_changed_to_car"
    }
}
