/*
 * Names which part of a booking changed, with Unknown for anything unrecognised; th gives each
 * kind a Thai label for display.
 */
package com.lordeza.dhdealer.enums

enum class BookingObjectChangedType {
    BookingBegin,
    BookingEnd,
    Note,
    DealerNote,
    Car,
    Unknown;

    val th: String get() {
        return when(this) {
            BookingBegin -> "วันรับรถ"
            BookingEnd -> "วันคืนรถ"
            Note -> "หมายเหตุ"
            DealerNote -> "บันทึกช่วยจำ"
            Car -> "รถ"
            Unknown -> "ไม่รู้"
        }
    }
}
