/*
 * Holds one moment as a pair of Date values labelled local and UTC, built by companion factories
 * from strings or Dates. Each conversion formats a Date to text in one time zone and parses that
 * text back in the other. The two fields therefore hold instants that differ by the device's UTC
 * offset. Each factory passes its input through utcToLocal or localToUtc and hands both Dates to
 * the private constructor.
 */
package com.prirorio.base.datatypes

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

public class MNMDate {
    val local : Date
    val utc : Date
    
    companion object {
        /**
         * Both formatters use the same pattern. LOCAL_FORMATTER keeps the default time zone, and
         * UTC_FORMATTER is set to UTC before each use.
         */
        private val UTC_FORMATTER = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        private val LOCAL_FORMATTER = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        
        /**
         * In UTC+2, an instant at 12:00 UTC prints as 14:00 local text, which parses as UTC to
         * 14:00 UTC. Returns null only if parsing throws.
         */
        fun utcToLocal(dateUtc : Date) : Date? {
            val dateString = LOCAL_FORMATTER.format(dateUtc)
            try {
                UTC_FORMATTER.timeZone = TimeZone.getTimeZone("UTC")
                return UTC_FORMATTER.parse(dateString)
            } catch (e : ParseException) {
                e.printStackTrace()
            }
            return null
        }
        /**
         * Shifts the other way: in UTC+2, 12:00 UTC prints as 12:00, which parses in local time to
         * 10:00 UTC.
         */
        fun localToUtc(dateLocal : Date) : Date? {
            UTC_FORMATTER.timeZone = TimeZone.getTimeZone("UTC")
            val dateString = UTC_FORMATTER.format(dateLocal)
            try {
                return LOCAL_FORMATTER.parse(dateString)
            } catch(e : ParseException) {
                e.printStackTrace()
            }
            return null
        }
        
        fun fromUtcString(utc: String, df: SimpleDateFormat) : MNMDate {
            var dateUtc : Date
            try {
                dateUtc = df.parse(utc)
            } catch (e: Exception) {
                dateUtc = Date()
            }
            
            // The !! turns a null conversion result into an exception.
            val dateLocal = utcToLocal(dateUtc)!!
            return MNMDate(dateLocal, dateUtc)
        }
        fun fromUtc(dateUtc: Date) : MNMDate {
            val dateLocal = utcToLocal(dateUtc)!!
            return MNMDate(dateLocal, dateUtc)
        }
        
        fun fromLocalString(local: String, df: SimpleDateFormat) : MNMDate {
            var dateLocal : Date
            try {
                dateLocal = df.parse(local)
            } catch(e : Exception) {
                dateLocal = Date()
            }
            val dateUtc = localToUtc(dateLocal)!!
            return MNMDate(dateLocal, dateUtc)
        }
        fun fromLocal(dateLocal: Date) : MNMDate {
            val dateUtc = localToUtc(dateLocal)!!
            return MNMDate(dateLocal, dateUtc)
        }
        
        
    }
    
    private constructor(local: Date, utc: Date) {
        this.local = local
        this.utc = utc
    }
    /**
     * Takes the current time as local and derives utc from it by the same shift.
     */
    constructor() {
        local = Calendar.getInstance().time
        utc = localToUtc(local)!!
    }
}
