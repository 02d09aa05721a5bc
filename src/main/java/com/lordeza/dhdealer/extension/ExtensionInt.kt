/*
 * Null-tolerant Int helpers that format with the default locale's digit grouping, divide by 100,
 * or substitute zero. For null they return "", null and 0 respectively.
 */
package com.lordeza.dhdealer.extension

import java.text.NumberFormat

fun Int?.convertToStringWithComma(): String {
    if (this != null) {
        return NumberFormat.getNumberInstance().format(this.toLong())
    }
    return ""
}

fun Int?.removeCents(): Int? {
    if (this != null) {
        return this / 100
    }
    return null
}

fun Int?.nullReturnZero(): Int {
    if (this != null) {
        return this
    }
    return 0
}
