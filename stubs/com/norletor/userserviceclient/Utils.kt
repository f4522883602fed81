// Stand-in for the maker's userserviceclient library (not served): UTC date strings of entitlement expiries.
package com.norletor.userserviceclient

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Utils {
    /** ISO 8601 in UTC, e.g. 2030-01-31T12:00:00.000Z; a new instance each call, as SimpleDateFormat is not thread-safe. */
    @JvmStatic
    fun getUtcDateFormat(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @JvmStatic
    @Throws(ParseException::class)
    fun getDateFromUTCString(date: String): Date = getUtcDateFormat().parse(date)!!

    @JvmStatic
    fun dateToUtcString(date: Date): String = getUtcDateFormat().format(date)

    /** An expiry at the current instant counts as expired; so does a date that does not parse. */
    @JvmStatic
    fun isDateExpired(date: String?): Boolean =
        try {
            date == null || getDateFromUTCString(date).time <= System.currentTimeMillis()
        } catch (e: ParseException) {
            true
        }
}
