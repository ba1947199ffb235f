package work.starlings.android.workspace.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * Column maps for writing events to the device calendar. No Android surface
 * beyond java.time, so it is unit-testable off-device.
 *
 * All-day events are stored with UTC-midnight bounds and an all-day flag, and
 * a series row carries DTSTART with DURATION instead of DTEND.
 */
object DeviceCalendarWrites {
    /** Event columns an update may set. */
    val MOVED_COLUMNS = listOf(
        TITLE, DTSTART, DTEND, DURATION, EVENT_TIMEZONE, EVENT_END_TIMEZONE, ALL_DAY,
        RRULE, RDATE, EXRULE, EXDATE, EVENT_LOCATION, DESCRIPTION,
        AVAILABILITY, ACCESS_LEVEL, HAS_ALARM,
    )

    /** Attendee row columns. */
    val ATTENDEE_COLUMNS = listOf(
        "attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType", "attendeeStatus",
    )

    /** Reminder row columns. */
    val REMINDER_COLUMNS = listOf("minutes", "method")

    const val TITLE = "title"
    const val DTSTART = "dtstart"
    const val DTEND = "dtend"
    const val DURATION = "duration"
    const val EVENT_TIMEZONE = "eventTimezone"
    const val EVENT_END_TIMEZONE = "eventEndTimezone"
    const val ALL_DAY = "allDay"
    const val RRULE = "rrule"
    const val RDATE = "rdate"
    const val EXRULE = "exrule"
    const val EXDATE = "exdate"
    const val ORIGINAL_INSTANCE_TIME = "originalInstanceTime"
    const val EVENT_LOCATION = "eventLocation"
    const val DESCRIPTION = "description"
    const val AVAILABILITY = "availability"
    const val ACCESS_LEVEL = "accessLevel"
    const val HAS_ALARM = "hasAlarm"
    const val CALENDAR_ID = "calendar_id"
    const val STATUS = "eventStatus"
    const val EVENT_ID = "event_id"
    const val UTC = "UTC"

    /** `STATUS_CANCELED` from `CalendarContract.Events`, as a literal. */
    const val STATUS_CANCELED = 2

    data class Values(
        val title: String,
        val start: Long,
        /** Epoch ms. An all-day event treats this as exclusive, the way its
         *  columns store it: a same-day span (`start == end`) is one day, not
         *  zero. */
        val end: Long,
        val allDay: Boolean,
        val location: String?,
        val notes: String?,
    )

    data class Times(val start: Long, val end: Long, val timeZone: String)

    /** Column bounds for a timed or all-day event. */
    fun times(values: Values, zone: ZoneId): Times = if (values.allDay) {
        val (first, lastExclusive) = dates(values, zone)
        /**
         * Local dates become UTC midnights, so the stored day does not depend on the device zone.
         */
        Times(first.utcMidnight(), lastExclusive.utcMidnight(), UTC)
    } else {
        // A timed event is written at least one minute long. For example, start == end gives an
        // end of start + 60000, and an end before the start is replaced the same way.
        Times(values.start, maxOf(values.end, values.start + MINIMUM_DURATION_MS), zone.id)
    }

    /** Inclusive first day and exclusive end day of an all-day event span. */
    private fun dates(values: Values, zone: ZoneId): Pair<LocalDate, LocalDate> {
        val first = values.start.local(zone)
        // An end date on or before the first date falls back to first + 1. For example, a same-day
        // span from Mar 3 to Mar 3 becomes Mar 3 to Mar 4, which is one day.
        val lastExclusive = values.end.local(zone).takeIf { it.isAfter(first) } ?: first.plusDays(1)
        return first to lastExclusive
    }

    /**
     * Web may carry a location, a link, or both. The device calendar stores one
     * location column, so a blank location gives way to a non-empty link.
     */
    fun storedLocation(location: String?, link: String?): String? =
        if (location.isNullOrBlank() && !link.isNullOrEmpty()) link else location

    /** A single occurrence: concrete start/end, no rule. */
    fun eventRow(values: Values, zone: ZoneId): Map<String, Any?> {
        val times = times(values, zone)
        return buildMap {
            put(TITLE, values.title)
            put(DTSTART, times.start)
            put(DTEND, times.end)
            put(EVENT_TIMEZONE, times.timeZone)
            put(EVENT_END_TIMEZONE, null)
            put(ALL_DAY, if (values.allDay) 1 else 0)
            putFields(values)
        }
    }

    /**
     * The series row of a recurring event, built from the occurrence moved to
     * it. The series start is moved forward by however many calendar days that
     * occurrence moved.
     *
     * Day distances, not instant distances: the stored wall-clock time is
     * replayed on the moved date, so a DST transition does not shift it by an
     * hour.
     */
    fun seriesRow(
        values: Values,
        seriesStart: Long,
        seriesAllDay: Boolean,
        originalTime: Long,
        occurrenceAllDay: Boolean,
        zone: ZoneId,
    ): Map<String, Any?> {
        // An all-day occurrence's original time is a UTC midnight, as instanceTime writes it, so
        // its date is read in UTC. A timed one is read in the device zone.
        val originalDate = if (occurrenceAllDay) originalTime.utc() else originalTime.local(zone)
        val editedDate = values.start.local(zone)
        // This value is signed. For example, an occurrence moved from Mar 3 to Mar 5 gives 2, and
        // moving it back gives -2.
        val days = ChronoUnit.DAYS.between(originalDate, editedDate)
        // The series start is read the same way its own all-day flag says it was stored.
        val seriesDate = if (seriesAllDay) {
            seriesStart.utc()
        } else {
            seriesStart.local(zone)
        }.plusDays(days)

        return buildMap {
            put(TITLE, values.title)
            if (values.allDay) {
                val (first, lastExclusive) = dates(values, zone)
                put(DTSTART, seriesDate.utcMidnight())
                // This is a whole-day count. For example, Mar 5 to an exclusive Mar 7 gives "P2D".
                put(DURATION, "P${ChronoUnit.DAYS.between(first, lastExclusive)}D")
                put(EVENT_TIMEZONE, UTC)
            } else {
                // The edited start's wall-clock time in the zone is applied to the shifted series
                // date.
                put(DTSTART, seriesDate.atTime(Instant.ofEpochMilli(values.start).atZone(zone).toLocalTime()).atZone(zone).toInstant().toEpochMilli())
                // The duration is in whole seconds with the one-minute floor. For example, 90
                // minutes gives "P5400S", and start == end gives "P60S".
                put(DURATION, "P${maxOf(MINIMUM_DURATION_MS, values.end - values.start) / 1_000}S")
                put(EVENT_TIMEZONE, zone.id)
            }
            // A series row carries DURATION, so DTEND and the end zone are present as null keys.
            put(DTEND, null)
            put(EVENT_END_TIMEZONE, null)
            put(ALL_DAY, if (values.allDay) 1 else 0)
            putFields(values)
        }
    }

    /**
     * An edited occurrence: a standalone event row bound to its series
     * instance by ORIGINAL_INSTANCE_TIME.
     */
    fun exceptionRow(
        values: Values,
        originalTime: Long,
        zone: ZoneId,
    ): Map<String, Any?> = eventRow(values, zone) + (ORIGINAL_INSTANCE_TIME to originalTime)

    /** A cancelled occurrence of a series, marked by its original instance time. */
    fun cancelledRow(originalTime: Long): Map<String, Any?> = mapOf(ORIGINAL_INSTANCE_TIME to originalTime, STATUS to STATUS_CANCELED)

    /** An all-day instance's ORIGINAL_INSTANCE_TIME is the date's UTC midnight. */
    fun instanceTime(start: Long, allDay: Boolean, zone: ZoneId): Long = if (allDay) start.local(zone).utcMidnight() else start

    /**
     * A null location or null notes adds no key. The time columns, by contrast, are always
     * present, even when null.
     */
    private fun MutableMap<String, Any?>.putFields(values: Values) {
        values.location?.let { put(EVENT_LOCATION, it) }
        values.notes?.let { put(DESCRIPTION, it) }
    }

    private fun Long.local(zone: ZoneId): LocalDate = Instant.ofEpochMilli(this).atZone(zone).toLocalDate()

    private fun Long.utc(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

    private fun LocalDate.utcMidnight(): Long = atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /** Shortest span written for a timed event. */
    private const val MINIMUM_DURATION_MS = 60_000L
}
