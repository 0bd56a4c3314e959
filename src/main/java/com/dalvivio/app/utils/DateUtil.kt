/*
 * Converts between Date values and strings using a pattern the caller gives and the device locale.
 * Each method uses either the device time zone or a named one. No method throws: any exception is
 * printed, then formatting returns an empty string and parsing returns the current time. Each call
 * builds its own SimpleDateFormat, so no formatter is shared between calls or threads.
 */
package com.dalvivio.app.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtil {
    fun getStringFromDate(date: Date?, format: String): String {
        return try {
            val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
            // A null date formats the current moment instead of failing.
            val formatDate = date ?: Calendar.getInstance().time
            simpleDateFormat.timeZone = TimeZone.getDefault()
            simpleDateFormat.format(formatDate)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getStringFromDate(date: Date?, format: String, timeZone: String): String {
        return try {
            val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a mistyped zone
            // formats in GMT without any error.
            simpleDateFormat.timeZone = TimeZone.getTimeZone(timeZone)
            val formatDate = date ?: Calendar.getInstance().time
            simpleDateFormat.format(formatDate)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getDateFromString(date: String, format: String): Date {
        return try {
            val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
            simpleDateFormat.timeZone = TimeZone.getDefault()
            simpleDateFormat.parse(date)
        } catch (e: Exception) {
            e.printStackTrace()
            // A bad pattern or text that does not parse yields the current time, which callers
            // receive like any parsed date.
            Calendar.getInstance().time
        }
    }

    fun getDateFromString(date: String, format: String, timeZone: String): Date {
        return try {
            val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
            // The named zone decides how text without its own offset is read; the same text parsed
            // with the zone "UTC" and with the zone "GMT+2" gives instants two hours apart.
            simpleDateFormat.timeZone = TimeZone.getTimeZone(timeZone)
            simpleDateFormat.parse(date)
        } catch (e: Exception) {
            e.printStackTrace()
            Calendar.getInstance().time
        }
    }
}
