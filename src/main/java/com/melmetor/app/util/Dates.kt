/*
 * Date and time helpers that produce the ISO strings the app stores and turn them back into
 * display text. Every string formatter goes through parseDate, so a malformed stored date shows as
 * today instead of throwing; month and weekday names are fixed to English whatever the device
 * locale.
 */
package com.melmetor.app.util

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

object Dates {

    val isoDate: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    fun todayIso(): String = LocalDate.now().toString()

    /**
     * Truncating to minutes makes LocalTime.toString print only hours and minutes, e.g. 14:05.
     */
    fun nowTime(): String =
        LocalTime.now().truncatedTo(ChronoUnit.MINUTES).toString()

    /**
     * UTC with millisecond precision; toString drops zero-valued seconds and fractions, so the
     * string's length can vary between calls.
     */
    fun nowIsoTimestamp(): String =
        OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS).toString()

    /**
     * Any parse failure, including an empty or non-ISO string, yields the current date.
     */
    fun parseDate(iso: String): LocalDate = try {
        LocalDate.parse(iso)
    } catch (e: Exception) {
        LocalDate.now()
    }

    /** Short date with year, e.g. "Jan 2, 2026". */
    fun formatShort(iso: String): String =
        parseDate(iso).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH))

    /** Short "Jan 2" variant without year. */
    fun formatShortNoYear(iso: String): String =
        parseDate(iso).format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH))

    /** Format the date per the user's Date Format preference ("YYYY-MM-DD",
     *  "DD/MM/YYYY", "MM/DD/YYYY", "DD MMM YYYY"). Unknown values fall back
     *  to ISO. */
    fun formatDate(iso: String, format: String = "YYYY-MM-DD"): String {
        val d = parseDate(iso)
        return when (format) {
            "DD/MM/YYYY" -> d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            "MM/DD/YYYY" -> d.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
            "DD MMM YYYY" -> d.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
            else -> d.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        }
    }

    fun monthName(date: LocalDate): String =
        date.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)

    fun weekdayName(date: LocalDate): String =
        date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)

    /**
     * diff is positive for future dates. With days = 7 and a date three days ago, diff is -3 and
     * the result is true. A negative days value gives an empty range, so the result is always
     * false.
     */
    fun isWithinDays(iso: String, days: Long): Boolean {
        val d = parseDate(iso)
        val today = LocalDate.now()
        val diff = ChronoUnit.DAYS.between(today, d)
        return diff in -days..days
    }
}
