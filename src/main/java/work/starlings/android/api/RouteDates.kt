package work.starlings.android.api

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Wire date formatters. An instant carries fractional seconds, while a bare calendar day carries
 * none.
 */
object RouteDates {
    /**
     * With the zone fixed to UTC, X always prints "Z". SSS keeps only milliseconds, so .123456
     * seconds is written as .123.
     */
    private val instant: DateTimeFormatter = DateTimeFormatter
        .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSX")
        .withZone(ZoneOffset.UTC)

    /** An instant in UTC with milliseconds, e.g. `2026-07-04T09:30:00.000Z`. */
    fun instant(at: Instant): String = instant.format(at)

    /** A calendar day, e.g. `2026-07-04`. */
    fun day(date: LocalDate): String = date.toString()
}
