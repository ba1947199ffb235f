package work.starlings.android

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/** Calendar-grid date maths: bucketing epochs into local days and parsing date strings. */
internal object CalendarDates {
    /**
     * Parses an offset date-time or an instant; failing both, the leading `yyyy-MM-dd` as the start
     * of that day in [zone].
     */
    fun parse(value: String, zone: ZoneId): Long? {
        // Each failed parse becomes null instead of throwing, so a malformed value falls through
        // to the next form.
        val millis = runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
        if (millis != null) return millis

        val instant = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
        if (instant != null) return instant

        // Bare dates and floating strings both start with yyyy-MM-dd.
        if (value.length < 10) return null
        // Only the first ten characters count. Any time or zone after them is dropped, so floating
        // date-times land at local midnight.
        val date = runCatching { LocalDate.parse(value.take(10)) }.getOrNull() ?: return null
        return date.atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** All-day when flagged, or when the value is a bare `yyyy-MM-dd` date. */
    fun isAllDay(value: String, flagged: Boolean): Boolean =
        flagged || (value.length == 10 && value.all { it.isDigit() || it == '-' })

    /** The local calendar day a millisecond epoch falls on. */
    fun day(ms: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /**
     * When midnight falls in a daylight-saving gap, the first valid instant of the day is
     * returned. Consecutive day starts are therefore not always 24 hours apart.
     */
    fun startOfDay(day: LocalDate, zone: ZoneId): Long =
        day.atStartOfDay(zone).toInstant().toEpochMilli()
}
