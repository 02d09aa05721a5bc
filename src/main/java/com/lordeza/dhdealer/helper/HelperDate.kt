/*
 * Supplies date helpers built on Calendar and SimpleDateFormat: a Thai-locale formatter, parsing
 * of UTC timestamps, and times rounded up to the next quarter hour. currentDate passes the clock
 * through interval, and tomorrow adds one day to that rounded time, so both results carry the
 * quarter-hour rounding.
 */
package com.lordeza.dhdealer.helper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class HelperDate {

    fun setupCalendar(date: Date): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date

        return calendar
    }

    public fun formatter(pattern: String): SimpleDateFormat {
        // The 'Z' in callers' patterns is a literal, so callers that parse the server's UTC
        // timestamps set the UTC time zone themselves.
        return SimpleDateFormat(pattern, Locale("th"))
    }

    public fun currentDate(): Date {
        val calendar = Calendar.getInstance()
        val time = calendar.time

        return this.interval(time)
    }

    public fun tomorrow(): Date {
        val calendar = this.setupCalendarWithAddDay(this.currentDate(), 1)

        return calendar.time
    }

    /**
     * Rounds up to the next multiple of 15 minutes. At 10:07 the remainder is 7, so 8 minutes are
     * added to give 10:15, while 10:30 stays unchanged. Seconds are kept, and Calendar carries
     * 23:52 over to 00:00 on the next day.
     */
    public fun interval(date: Date): Date {

        var min = 0
        var minute = this.getMinute(date) % 15
        if (minute > 0) {
            min = 15 - minute
        }

        return this.setupCalendarWithAddMinute(date,min).time
    }

    public fun convertStringToDate(dateString: String): Date {

        // Expects whole seconds with no fraction; text that does not match makes parse throw
        // ParseException.
        val formatter = formatter("yyyy-MM-dd'T'HH:mm:ss'Z'")
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        return formatter.parse(dateString)
    }

    private fun getMinute(date: Date): Int {
        val calendar = this.setupCalendar(date)
        val dateFormatter = formatter("mm")
        return dateFormatter.format(calendar.time).toInt()
    }

    private fun setupCalendarWithAddDay(date: Date, day: Int): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DATE, day)

        return calendar
    }

    private fun setupCalendarWithAddMinute(date: Date, minute: Int): Calendar {

        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.MINUTE, minute)

        return calendar
    }
}
