/*
 * Formats and compares Dates for display and API calls. Every pattern goes through one Thai-locale
 * formatter, and most splice in the year from a Calendar's YEAR field as literal digits, since
 * SimpleDateFormat copies digits as plain text. isToday and isTomorrow compare only day, month and
 * year.
 */
package com.lordeza.dhdealer.extension

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Produces the API timestamp with seconds forced to zero, so 14:37:52 is sent as 14:37:00.
 */
fun Date.formatCallAPI(): String {
    val calendar = setupCalendar(this)
    val year = year(calendar)
    val formatter = formatter("${year}-MM-dd HH:mm:00")
    return formatter.format(calendar.time).toString()
}

/**
 * Calendar.HOUR adds with carry into the day and month, and a negative hour moves back.
 */
fun Date.addMoreHour(hour: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.HOUR, hour)
    return calendar.time
}

fun Date.newDisplay(): String {
    val calendar = setupCalendar(this)
    val year = year(calendar)
    val formatter = formatter("d MMMM ${year} HH:mm")
    return formatter.format(calendar.time).toString()
}

fun Date.newDisplayShortMonth(): String {
    val calendar = setupCalendar(this)
    val year = year(calendar)
    val formatter = formatter("d MMM ${year} HH:mm")
    return formatter.format(calendar.time).toString()
}

fun Date.newDisplayWithoutTime(): String {
    val calendar = setupCalendar(this)
    val year = year(calendar)
    val formatter = formatter("d MMMM ${year}")
    return formatter.format(calendar.time).toString()
}

fun Date.newDisplayShortMonthWithoutTime(): String {
    val calendar = setupCalendar(this)
    val year = year(calendar)
    val formatter = formatter("d MMM ${year}")
    return formatter.format(calendar.time).toString()
}

/**
 * The trailing Thai characters are not pattern letters, so they are copied into the output as is.
 */
fun Date.displayTime(): String {
    val calendar = setupCalendar(this)
    val formatter = formatter("HH:mm น.")
    return formatter.format(calendar.time).toString()
}

/**
 * Both begin and end keep only the date, and the time text after + is fixed, giving whole-day
 * bounds.
 */
fun Date.begin(): String {
    val calendar = setupCalendar(this)
    val year = year(calendar)
    val formatter = formatter("${year}-MM-dd+00:00:00")
    return formatter.format(calendar.time).toString()
}

fun Date.end(): String {
    val calendar = setupCalendar(this)
    val year = year(calendar)
    val formatter = formatter("${year}-MM-dd+23:59:59")
    return formatter.format(calendar.time).toString()
}

/**
 * Uses a fresh Calendar for now, and 23:59 and 00:01 of the same day both count, because time is
 * never compared.
 */
fun Date.isToday(): Boolean {
    val calendar = Calendar.getInstance()
    val todayYear = year(calendar)
    val today = calendar.time
    val isToday: Boolean =
        (day(today) == day(this)) &&
                (month(today) == month(this)) &&
                (todayYear.toInt() == this.year())

    return isToday
}

fun Date.isTomorrow(): Boolean {
    val calendar = Calendar.getInstance()
    // Adding one DATE lets Calendar roll over month and year ends before the fields are compared.
    calendar.add(Calendar.DATE, 1)
    val tomorrowYear = year(calendar)
    val tomorrow = calendar.time
    val isTomorrow: Boolean =
        (day(tomorrow) == day(this)) &&
                (month(tomorrow) == month(this)) &&
                (tomorrowYear.toInt() == this.year())

    return isTomorrow
}

// Rounds the time up to the next quarter hour
fun Date.interval(): Date {
    // Seconds and milliseconds are left as they are, so 10:15:30 stays unchanged. Example: 10:07
    // gives remainder 7 and adds 8, reaching 10:15, while 10:59 adds 1, reaching 11:00.
    val minute = minute(this)
    val min: Int = minute % 15
    val minAdder = if (min > 0) 15 - min else 0
    val calendar = setupCalendarWithAddMinute(this, minAdder)
    return calendar.time
}

fun Date.year(): Int {
    val calendar = setupCalendar(this)
    val yearString = year(calendar)
    return yearString.toInt()
}

fun year(calendar: Calendar): String {
    val year = calendar.get(Calendar.YEAR)
    return year.toString()
}

private fun setupCalendar(date: Date): Calendar {
    val calendar = Calendar.getInstance()
    calendar.time = date
    return calendar
}

private fun formatter(dateFormat: String): SimpleDateFormat {
    return SimpleDateFormat(dateFormat, Locale("th"))
}

/**
 * Reads the field by formatting two digits and parsing them, not via Calendar.get.
 */
private fun month(date: Date): Int {
    val calendar = setupCalendar(date)
    val calendarMonth = formatter("MM").format(calendar.time)
    return calendarMonth.toInt()
}

private fun day(date: Date): Int {
    val calendar = setupCalendar(date)
    val calendarDay = formatter("dd").format(calendar.time)
    return calendarDay.toInt()
}

private fun minute(date: Date): Int {
    val calendar = setupCalendar(date)
    val calendarMinute = formatter("mm").format(calendar.time)
    return calendarMinute.toInt()
}

private fun setupCalendarWithAddMinute(date: Date, minute: Int): Calendar {
    val calendar = setupCalendar(date)
    calendar.add(Calendar.MINUTE, minute)
    return calendar
}
