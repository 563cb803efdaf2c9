/*
 * Turns a stored timestamp into an "Updated ... Ago" label. It parses the timestamp, subtracts it
 * from the current time and picks the largest unit that fits.
 */
package com.selnotix.connect.utils

import android.annotation.SuppressLint
import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

internal class TimeAgoFormatter {
    /**
     * Returns null for null input or an unparsable string; the pattern must match
     * getCurrentTimestamp's and is read in the default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    fun formatTimeAgo(dateString: String?): String? {
        val formatter: SimpleDateFormat
        var reformattedStr : String? = null
        val prefix = "Updated"
        val suffix = "Ago"
        dateString?.also {
            try {
                formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                val date: Date = formatter.parse(it)
                val todayDate = Date()
                val diff: Long = todayDate.time - date.time
                val seconds = TimeUnit.MILLISECONDS.toSeconds(diff)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
                val hours = TimeUnit.MILLISECONDS.toHours(diff)
                val days = TimeUnit.MILLISECONDS.toDays(diff)
                // Buckets are checked smallest first, and a future date yields a negative diff
                // that falls into the seconds bucket.
                if (seconds < 60) {
                    reformattedStr = "$prefix $seconds Seconds $suffix"
                } else if (minutes < 60) {
                    reformattedStr = "$prefix $minutes Minutes $suffix"
                } else if (hours < 24) {
                    reformattedStr = "$prefix $hours Hours $suffix"
                } else if (days >= 7) {
                    reformattedStr = if (days > 360) {
                        "$prefix ${days / 360} Years $suffix"
                    } else if (days > 30) {
                        "$prefix ${days / 30} Months $suffix"
                    } else {
                        "$prefix ${days / 7} Week $suffix"
                    }
                } else {
                    reformattedStr = "$prefix $days Days $suffix"
                }

                // Every seconds result, including negative ones, is replaced by "Just now".
                if (reformattedStr!!.contains("Seconds"))
                    reformattedStr = "Just now"

            } catch (e: ParseException) {
                e.printStackTrace()
                e.message?.let { message -> Log.e("ConvTimeE", message) }
            }
        }
        return reformattedStr
    }
}
