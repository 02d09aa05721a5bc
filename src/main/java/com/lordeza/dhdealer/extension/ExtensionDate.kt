package com.lordeza.dhdealer.extension

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.formatCallAPI(): String {
    val calender = setupCalendar(this)
    val year = year(calender)
    // The year is taken from the default-locale Calendar and inserted as literal digits, so the
    // formatter never formats the year itself. Seconds are always written as 00.
    val formatter = formatter("${year}-MM-dd HH:mm:00")
    return formatter.format(calender.time).toString()
}

/**
 * A negative hour moves the date back; the Calendar carries over into the day, month and year.
 */
fun Date.addMoreHour(hour: Int): Date {
    val calender = Calendar.getInstance()
    calender.time = this
    calender.add(Calendar.HOUR, hour)
    return calender.time
}

fun Date.newDisplay(): String {
    val calender = setupCalendar(this)
    val year = year(calender)
    val formatter = formatter("d MMMM ${year} HH:mm")
    return formatter.format(calender.time).toString()
}

fun Date.newDisplayShortMonth(): String {
    val calender = setupCalendar(this)
    val year = year(calender)
    val formatter = formatter("d MMM ${year} HH:mm")
    return formatter.format(calender.time).toString()
}

fun Date.newDisplayWithoutTime(): String {
    val calender = setupCalendar(this)
    val year = year(calender)
    val formatter = formatter("d MMMM ${year}")
    return formatter.format(calender.time).toString()
}

fun Date.newDisplayShortMonthWithoutTime(): String {
    val calender = setupCalendar(this)
    val year = year(calender)
    val formatter = formatter("d MMM ${year}")
    return formatter.format(calender.time).toString()
}

fun Date.displayTime(): String {
    val calender = setupCalendar(this)
    // SimpleDateFormat copies non-Latin characters as literals, so the Thai suffix needs no
    // quotes.
    val formatter = formatter("HH:mm น.")
    return formatter.format(calender.time).toString()
}

fun Date.begin(): String {
    val calender = setupCalendar(this)
    val year = year(calender)
    // The time part is literal text, so any time on this date gives the same start-of-day string.
    val formatter = formatter("${year}-MM-dd+00:00:00")
    return formatter.format(calender.time).toString()
}

fun Date.end(): String {
    val calender = setupCalendar(this)
    val year = year(calender)
    val formatter = formatter("${year}-MM-dd+23:59:59")
    return formatter.format(calender.time).toString()
}

/**
 * Compares day, month and year with the device clock and ignores the time of day.
 */
fun Date.isToday(): Boolean {
    val calender = Calendar.getInstance()
    val todayYear = year(calender)
    val today = calender.time
    val isToday: Boolean =
        (day(today) == day(this)) &&
                (month(today) == month(this)) &&
                (todayYear.toInt() == this.year())

    return isToday
}

fun Date.isTomorrow(): Boolean {
    val calender = Calendar.getInstance()
    // Adding through Calendar.DATE rolls over month and year ends, e.g. the 31st becomes the 1st.
    calender.add(Calendar.DATE, 1)
    val tomorrowYear = year(calender)
    val tomorrow = calender.time
    val isTomorrow: Boolean =
        (day(tomorrow) == day(this)) &&
                (month(tomorrow) == month(this)) &&
                (tomorrowYear.toInt() == this.year())

    return isTomorrow
}

// Rounds the time up to the next quarter hour
fun Date.interval(): Date {
    // Example: minute 07 gives 7 % 15 = 7, so 8 is added and the result is :15. Minute 52 gives
    // +8, which moves to the next hour at :00. Minute 30 is unchanged. Seconds and milliseconds
    // are kept.
    val minute = minute(this)
    val min: Int = minute % 15
    val minAdder = if (min > 0) 15 - min else 0
    val calendar = setupCalendarWithAddMinute(this, minAdder)
    return calendar.time
}

fun Date.year(): Int {
    val calender = setupCalendar(this)
    val yearString = year(calender)
    return yearString.toInt()
}

/**
 * Returns a String because callers insert it directly into date patterns.
 */
fun year(calender: Calendar): String {
    val year = calender.get(Calendar.YEAR)
    return year.toString()
}

private fun setupCalendar(date: Date): Calendar {
    val calendar = Calendar.getInstance()
    calendar.time = date
    return calendar
}

/**
 * A new SimpleDateFormat is built on every call, so no instance is shared between threads. The
 * Thai locale sets the month names used by MMMM and MMM.
 */
private fun formatter(dateFormat: String): SimpleDateFormat {
    var locale: Locale? = null
    locale = Locale("th")
    return SimpleDateFormat(dateFormat, locale)
}

private fun month(date: Date): Int {
    val calender = setupCalendar(date)
    val calendarMonth: String? = formatter("MM").format(calender.time)
    return calendarMonth!!.toInt()
}

private fun day(date: Date): Int {
    val calender = setupCalendar(date)
    val calendarDay = formatter("dd").format(calender.time)
    return calendarDay.toInt()
}

private fun minute(date: Date): Int {
    val calender = setupCalendar(date)
    val calendarMinute = formatter("mm").format(calender.time)
    return calendarMinute.toInt()
}

private fun setupCalendarWithAddMinute(date: Date, minute: Int): Calendar {
    val calendar = setupCalendar(date)
    calendar.add(Calendar.MINUTE, minute)
    return calendar
}
