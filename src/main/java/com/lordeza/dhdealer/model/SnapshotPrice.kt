/*
 * Holds one price JSON object as three required strings. valueInt runs convertToInt on value at
 * each read, so changing value changes valueInt too.
 */
package com.lordeza.dhdealer.model

import com.lordeza.dhdealer.extension.convertToInt

import org.json.JSONObject

class SnapshotPrice(data: JSONObject) {

  var value: String
  var currency: String
  var display: String

  val valueInt: Int
    get() = value.convertToInt()

  private companion object {
    const val VALUE = "value"
    const val CURRENCY = "currency"
    const val DISPLAY = "display"
  }

  init {
    val valueString = data.getString(VALUE)
    val currencyString = data.getString(CURRENCY)
    val displayString = data.getString(DISPLAY)

    value = valueString
    currency = currencyString
    display = displayString
  }
}
