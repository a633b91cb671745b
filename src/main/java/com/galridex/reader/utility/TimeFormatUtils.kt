/*
 * Turns epoch-millisecond values into display text: a start-to-end date range in the device's
 * default time zone, an hours/minutes/seconds duration, and an event status relative to the
 * current clock. The helpers share no state, and each call builds its own formatter.
 */
package com.galridex.reader.utility

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object TimeFormatUtils {

    /*
       Formats two epoch millis into a readable range like:
       "Aug 4, 10:00 AM - Aug 4, 11:00 AM".
    */
    fun formatDateRange(startMillis: Long, endMillis: Long): String {
        // Created on each call, so no formatter instance is shared between callers. The English
        // locale keeps month names and AM/PM the same whatever the device language.
        val formatter = SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH)
        formatter.timeZone = TimeZone.getDefault()
        val date = Date(startMillis)
        val endDate = Date(endMillis)
        return "${formatter.format(date)} - ${formatter.format(endDate)}"
    }

    /*
        Formats milliseconds like "1h 5m 30s"; null gives "0s".
    */
    fun formatDuration(durationMillis: Long?): String {
        durationMillis?.let {
            val hours = TimeUnit.MILLISECONDS.toHours(it)
            // The modulo keeps only the remainder within the larger unit. For example, 3,930,000
            // ms gives 1 hour, 5 minutes and 30 seconds.
            val minutes = TimeUnit.MILLISECONDS.toMinutes(it) % 60
            val seconds = TimeUnit.MILLISECONDS.toSeconds(it) % 60
            val builder = StringBuilder()
            if (hours > 0) {
                builder.append("${hours}h ")
            }
            // Minutes print even when zero once hours are shown, so 3,600,000 ms gives "1h 0m 0s".
            // Input under a minute shows only seconds.
            if (minutes > 0 || hours > 0) {
                builder.append("${minutes}m ")
            }
            builder.append("${seconds}s")
            return builder.toString().trim()
        } ?: run {
            return "0s"
        }
    }

    /*
        Get event live status.
    */
    fun getEventStatus(startTime: Long, endTime: Long): String {
        val currentTime = System.currentTimeMillis()
        val timeUntil = startTime - currentTime

        return when {
            // This inclusive range check runs first, so an event reads Live exactly at its start
            // and end milliseconds.
            currentTime in startTime..endTime -> "Live"
            currentTime > endTime -> "Ended"
            // Only events starting within the next 24 hours get a countdown. For example,
            // 5,430,000 ms ahead gives "Starting in 01:30:30", and anything later falls through to
            // "Not started".
            timeUntil in 1..TimeUnit.HOURS.toMillis(24) -> {
                val hours = TimeUnit.MILLISECONDS.toHours(timeUntil)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(timeUntil) % 60
                val seconds = TimeUnit.MILLISECONDS.toSeconds(timeUntil) % 60
                "Starting in %02d:%02d:%02d".format(hours, minutes, seconds)
            }

            else -> "Not started"
        }
    }
}
