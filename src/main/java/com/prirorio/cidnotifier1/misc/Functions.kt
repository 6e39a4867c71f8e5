package com.prirorio.cidnotifier1.misc

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Functions {

    private val UTC_FORMATTER: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    private val LOCAL_FORMATTER: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

    fun getCleanedPhone(phone: String): String? {
        // Optional +, then optional 971, 00971 or 0, then the nine-digit local part;
        // "+971501234567" gives "501234567". Any other text, including spaces, gives null.
        val strRegex =
            """^(?:\+)?(?:971|00971|0)?(5[024568]\d{7})$"""
        val re = Regex(strRegex)
        val result = re.matchEntire(phone) ?: return null
        return result.groupValues[1]
    }

    /**
     * Converts `dateUtc` in UTC time to local time.
     * Returns `null` if the intermediate string can't be parsed.
     */
    fun utcToLocal(dateUtc: Date): Date? {
        // Formats in the default zone, then parses those digits as UTC, shifting the instant by
        // the zone offset.
        val localText = LOCAL_FORMATTER.format(dateUtc)
        try {
            UTC_FORMATTER.timeZone = TimeZone.getTimeZone("UTC")
            return UTC_FORMATTER.parse(localText)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Converts `dateLocal` in local time to UTC time.
     * Returns `null` if the intermediate string can't be parsed.
     */
    fun localToUtc(dateLocal: Date): Date? {
        // Formats in UTC, then parses those digits in the default zone, shifting by the opposite
        // offset.
        UTC_FORMATTER.timeZone = TimeZone.getTimeZone("UTC")
        val utcText = UTC_FORMATTER.format(dateLocal)
        try {
            return LOCAL_FORMATTER.parse(utcText)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

}
