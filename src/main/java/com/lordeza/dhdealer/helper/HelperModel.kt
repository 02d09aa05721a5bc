/*
 * Reads typed fields out of server JSON and turns every failure into null instead of an exception.
 * Each getter wraps its lookup and any model constructor in a catch-all. A missing key, a wrong
 * type, a parse error or a throwing constructor all yield null, so callers must treat null as
 * absent or invalid.
 */
package com.lordeza.dhdealer.helper

import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.HelperBookingKind
import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.model.Actor
import com.lordeza.dhdealer.model.Avatar
import com.lordeza.dhdealer.model.Customer
import com.lordeza.dhdealer.model.Dealership
import com.lordeza.dhdealer.model.Location
import com.lordeza.dhdealer.model.PhotoCar
import com.lordeza.dhdealer.model.User
import com.lordeza.dhdealer.model.Whodunnit
import java.util.Date
import org.json.JSONObject

class HelperModel {

    public fun getIntVariableFrom(data: JSONObject, key: String): Int? {
        return try {
            // org.json coerces numeric strings, so "12" reads as 12; a JSON null or non-numeric
            // text throws and becomes null.
            data.getInt(key)
        } catch (exception: Exception) {
            null
        }
    }

    public fun getDateVariableFrom(data: JSONObject, key: String): Date? {
        return try {
            // The text must match the whole-second UTC pattern used by convertToDate, or parsing
            // fails and the result is null.
            data.getString(key).convertToDate()
        } catch (exception: Exception) {
            null
        }
    }

    public fun getCustomerVariableFrom(data: JSONObject): Customer? {
        return try {
            // Uses the fixed path metadata.customer instead of a key argument; if either object is
            // missing, the result is null.
            val metadata = data.getJSONObject("metadata")
            val dict = metadata.getJSONObject("customer")
            Customer(dict)
        } catch (exception: Exception) {
            null
        }
    }

    public fun getActorVariableFrom(data: JSONObject, key: String): Actor? {
        return try {
            val dict = data.getJSONObject(key)
            Actor(dict)
        } catch (exception: Exception) {
            null
        }
    }

    public fun getStringVariableFrom(data: JSONObject, key: String): String? {
        return try {
            val value = data.getString(key)
            // getString renders a JSON null as the text "null", so that text maps back to null; a
            // real string "null" is treated the same way.
            if(value == "null") { null } else { value }

        } catch (exception: Exception) {
            null
        }
    }

    public fun getBookingKindVariableFrom(data: JSONObject, key: String): BookingKind? {
        return try {
            val value = data.getString(key)
            val helper = HelperBookingKind()

            // Whatever HelperBookingKind.init returns is passed through; only exceptions it throws
            // become null.
            helper.init(value)

        } catch (exception: Exception) {
            null
        }
    }

    public fun getLocationVariableFrom(data: JSONObject, key: String): Location? {
        return try {
            val dict = data.getJSONObject(key)
            Location(dict)
        } catch (exception: Exception) {
            null
        }
    }

    public fun getAvatarVariableFrom(data: JSONObject, key: String): Avatar? {
        return try {
            val dict = data.getJSONObject(key)
            Avatar(dict)
        } catch (exception: Exception) {
            null
        }
    }

    public fun getUserVariableFrom(data: JSONObject, key: String): User? {
        return try {
            val dict = data.getJSONObject(key)
            User(dict)
        } catch (exception: Exception) {
            null
        }
    }

    public fun getWhodunnitVariableFrom(data: JSONObject, key: String): Whodunnit? {
        return try {
            val dict = data.getJSONObject(key)
            Whodunnit(dict)
        } catch (exception: Exception) {
            null
        }
    }

    public fun getCarPhoto(data: JSONObject, key: String): List<PhotoCar>? {

        return try {
            val photos = data.getJSONArray(key)
            val items: MutableList<PhotoCar> = mutableListOf()
            // One bad element turns the whole result into null, while an empty array gives an
            // empty list.
            for (n in 0 until photos.length()) {
                val photo = photos.getJSONObject(n)
                items.add(PhotoCar(photo))
            }

           items
        } catch (e: Exception) {
            null
        }
    }

    public fun getDealershipFrom(data: JSONObject, key: String): Dealership? {
        return try {
                val dict = data.getJSONObject(key)
                Dealership(dict)
        } catch (e: Exception) {
            null
        }
    }
}
