package work.starlings.android.workspace.home

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Compact countdown and local-time formatting for Home's calendar rows.
 * Pure (takes the epoch-millis reference and the zone), so it unit-tests
 * without a device.
 */
internal object HomeClock {
    /**
     * "HH" is the zero-padded 24-hour clock, so 9:05 PM formats as "21:05". A DateTimeFormatter is
     * immutable, so one shared instance serves every call.
     */
    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    // toInt() truncates (rounds toward zero); an event 59s away must read
    // "1m", not the wrong-looking "0m" — round to the NEAREST minute instead.
    private fun round(x: Double): Int = Math.round(x).toInt()

    /**
     * Compact duration from now to an absolute target (an event's start or end), as a [Span]:
     *
     * - under a minute (including a past target) → [Span.Now];
     * - under an hour → [Span.Minutes];
     * - 10 hours or more → [Span.Hours], rounded to the nearest whole hour;
     * - otherwise → [Span.Hours] when the remainder is under 8 minutes, else the remainder
     *   rounded to 5 minutes as [Span.HoursMinutes], bumping the hour when that reaches 60.
     */
    fun compactDuration(
        targetMs: Long,
        nowMs: Long,
    ): Span {
        // A past target clamps to zero before rounding. Math.round rounds half up, so 29_999 ms
        // (0.49 min) gives 0 and Now, while 30_000 ms (0.5 min) gives "1m".
        val totalMin = round((targetMs - nowMs).coerceAtLeast(0L).toDouble() / (60 * 1000))
        return when {
            totalMin < 1 -> Span.Now

            totalMin < 60 -> Span.Minutes(totalMin)

            else -> {
                val hours = totalMin / 60
                val rem = totalMin % 60

                if (hours >= 10) {
                    // Far-off targets show whole hours, rounded to the nearest hour rather than truncated.
                    Span.Hours(maxOf(hours, round(totalMin / 60.0)))
                } else if (rem < 8) {
                    // A remainder of 0–7 minutes is dropped, so 127 minutes reads as 2 hours.
                    Span.Hours(hours)
                } else {
                    // This rounds to the nearest 5 minutes: rem 8 becomes 10, 57 becomes 55, and
                    // 58 becomes 60. Because rem is at least 8 here, the smallest minute value
                    // shown is 10.
                    val roundedRem = round(rem / 5.0) * 5
                    if (roundedRem >= 60) {
                        // 178 minutes (2h 58m) rounds up to 3 hours. At 598 minutes the result is
                        // 10 hours.
                        Span.Hours(hours + 1)
                    } else {
                        Span.HoursMinutes(hours, roundedRem)
                    }
                }
            }
        }
    }

    /**
     * The countdown for one Home row, relative to `nowMs`:
     *
     * - still upcoming (`startMs > nowMs`) → [Countdown.Until] the start;
     * - otherwise, not yet ended (`endMs > nowMs`) → [Countdown.EndsIn] until the end;
     * - otherwise → [Countdown.Ended].
     *
     * `startMs`/`endMs` are nullable; a missing time never counts down.
     */
    fun relativeCountdown(
        startMs: Long?,
        endMs: Long?,
        nowMs: Long,
    ): Countdown {
        when {
            // The start is checked first, so a future start reads Until even when the end is
            // missing. A start equal to now is not upcoming and falls through to the end check.
            startMs != null && startMs > nowMs ->
                return Countdown.Until(compactDuration(startMs, nowMs))

            // A null start with a future end still counts down to the end. When both are null, the
            // result is Ended.
            endMs != null && endMs > nowMs ->
                return Countdown.EndsIn(compactDuration(endMs, nowMs))

            else -> return Countdown.Ended
        }
    }

    /**
     * Classifies `atMs` as today, tomorrow or another day relative to `nowMs` in `zone`,
     * together with its local date and HH:mm time.
     */
    fun dayTime(
        atMs: Long,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): DayTime {
        val day = Instant.ofEpochMilli(atMs).atZone(zone)
        // Both instants become local dates in the same zone. The today/tomorrow boundary is
        // therefore that zone's midnight, not a 24-hour window.
        val latest = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val tense =
            when {
                day.toLocalDate() == latest -> DayTime.Day.TODAY
                // plusDays rolls over month and year ends. Any past date, yesterday included, is
                // OTHER.
                day.toLocalDate() == latest.plusDays(1) -> DayTime.Day.TOMORROW
                else -> DayTime.Day.OTHER
            }
        // The time is formatted in the same zone, so the date and the HH:mm always agree.
        return DayTime(tense, day.toLocalDate(), time(atMs, zone))
    }

    /** HH:mm for an instant in `zone` (the device zone by default). */
    fun time(
        atMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = clock.format(Instant.ofEpochMilli(atMs).atZone(zone))
}
