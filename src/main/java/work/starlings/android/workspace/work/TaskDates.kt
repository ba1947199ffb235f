package work.starlings.android.workspace.work

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import work.starlings.android.Upcoming
import work.starlings.android.WorkItems
import work.starlings.android.WorkSection

/**
 * The task date codec: wire ↔ epoch ↔ calendar day.
 *
 * Conversions are pinned to the given zone (the device zone by default):
 * a wire instant maps to the calendar day it falls on, and a chosen day
 * maps back to that day's local-midnight instant. Date-only strings
 * anchor to local midnight on the same day.
 */
object TaskDates {
    /** Parse a task due wire to epoch millis; null when absent. */
    fun parse(wire: String?, zone: ZoneId = ZoneId.systemDefault()): Long? {
        if (wire.isNullOrBlank()) return null
        // A non-null result from Upcoming.parse wins outright, so the date-only fallback below
        // runs only when it declines.
        Upcoming.parse(wire)?.let { return it }
        val day = runCatching { LocalDate.parse(wire.take(10)) }.getOrNull()
        // Only an exact 10-character yyyy-MM-dd string passes; anything longer that Upcoming.parse
        // rejected returns null rather than a truncated guess at its first ten characters.
        return day?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
            ?.takeIf { wire.length == 10 }
    }

    /** The calendar day a wire falls on in [zone]; null when absent/junk. */
    fun day(wire: String?, zone: ZoneId = ZoneId.systemDefault()): LocalDate? =
        parse(wire, zone)?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }

    /** The wire for a chosen day: local midnight, second precision. */
    fun wire(day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ISO_INSTANT.format(
            day.atStartOfDay(zone).toInstant().truncatedTo(ChronoUnit.SECONDS),
        )

    /** Whether a task falls in the late section now. */
    fun isOverdue(wire: String?, now: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        WorkItems.dateSection(parse(wire, zone), now, zone) == WorkSection.LATE
}
