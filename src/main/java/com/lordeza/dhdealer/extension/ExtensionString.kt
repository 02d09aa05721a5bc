package com.lordeza.dhdealer.extension

import android.net.Uri
import android.text.Editable
import com.lordeza.dhdealer.helper.HelperDate
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Commas are stripped first, so "1,234.6" parses as 1234.6 and rounds to 1235. Any other
 * non-numeric text throws NumberFormatException.
 */
fun String.convertToInt(): Int {
    return ((this.replace(",", "")).convertToFloat()).roundToInt()
}

fun String.convertToFloat(): Float {
    return this.toFloat()
}

fun String.convertToEditable(): Editable {
    return Editable.Factory.getInstance().newEditable(this)
}

/*
* to check and convert phone number to 0 number before create booking
*/
fun String.checkPhoneNumberBeforeCreateOrUpdateBooking(): String {

    var newValue = this
    // An empty number is sent as "0". displayPhoneNumberOnUpdateBooking turns that "0" back into
    // "".
    if (newValue.count() == 0) {
        newValue = "0"
    } else if (newValue.startsWith("+66")) {
        newValue = newValue.replaceCountryCodeToZero()
    }

    return newValue
}

/*
* to change input phone number(+66) to zero(0)
*/
fun String.replaceCountryCodeToZero(): String {
    // Every "+66" in the string is replaced, not only the leading one.
    return this.replace("+66", "0")
}

/*
* to add dash(-) for display phone number
*/
fun String.addDashForPhoneNumber(): String {

    var edit = this
    when (edit.count()) {
        1 -> {
            //check when phone number is zero number
            if (edit == "0") {
                edit = ""
            }
        }
        // Nine digits, e.g. "021234567", become "02-123-4567". Other lengths are returned
        // unchanged.
        9 -> {
            val builder = StringBuilder(edit)
            builder.insert(2, "-")
            builder.insert(6, "-")
            edit = builder.toString()
        }
        // Ten digits, e.g. "0812345678", become "081-234-5678".
        10 -> {
            val builder = StringBuilder(edit)
            builder.insert(3, "-")
            builder.insert(7, "-")
            edit = builder.toString()
        }
    }

    return edit
}

fun String.convertToDate(): Date {
    return HelperDate().convertStringToDate(this)
}

fun String.convertToDateType3S(): Date {
    return HelperDate().formatter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(this)
}

fun String.convertToDateTypeShort(): Date {
    return HelperDate().formatter("yyyy-MM-dd").parse(this)
}

fun String.convertToUri(): Uri {
    return Uri.parse(this)
}

/*
* to return phone number for display on update booking
* by get phone number and change country code +66 to zero
*/
fun String.displayPhoneNumberOnUpdateBooking(): String {

    val number = this.checkPhoneNumberBeforeCreateOrUpdateBooking()
    return if (number == "0") {
        ""
    } else {
        number
    }
}
