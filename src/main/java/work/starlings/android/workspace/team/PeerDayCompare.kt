package work.starlings.android.workspace.team

import java.time.Instant
import java.time.ZoneId
import kotlin.math.ceil
import kotlin.math.floor

import work.starlings.android.workspace.calendar.CalendarAvailability

// Two people's days side by side over the same day window, built from their available/busy blocks.
class PeerDayCompare(val theirs: List<PeerScheduleBlock>, val mine: List<PeerScheduleBlock>?, val now: Long, zone: ZoneId) {
    val dayStart: Long
    val dayEnd: Long

    init {
        // The window of the day that contains now, in the given zone.
        val day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val span = PeerDaySchedule.window(day, zone)
        dayStart = span.start
        dayEnd = span.end
    }

    /**
     * Hour 24 maps to the next midnight rather than start plus 24 hours, which matters on 23- or
     * 25-hour days; other hours add fixed hours from the start.
     */
    fun at(hour: Int): Long = if (hour >= 24) dayEnd else dayStart + hour * HOUR_MS
    private fun hoursFromDayStart(instant: Long): Double = (instant - dayStart).toDouble() / HOUR_MS

    // 08–19 by default, widened to every busy block in either schedule and to the hour after now,
    // clamped to 0–24.
    val firstHour: Int
    val lastHour: Int
    init {
        val events = (mine.orEmpty() + theirs).filter { it.kind == PeerScheduleBlock.Kind.BUSY }
        // The folds start at 8 and 19, so busy blocks only ever widen the default range. Blocks
        // from the previous day give negative hours, which the clamp below turns into 0.
        val earliest = events.fold(8.0) { acc, block -> minOf(acc, hoursFromDayStart(block.start)) }
        val latest = events.fold(19.0) { acc, block -> maxOf(acc, hoursFromDayStart(block.end)) }
        val nowHour = hoursFromDayStart(now)
        firstHour = floor(minOf(earliest, nowHour)).toInt().coerceAtLeast(0)
        // Example: now at 19:20 gives 19.33 + 1 = 20.33, which rounds up to a last hour of 21.
        lastHour = ceil(maxOf(latest, nowHour + 1)).toInt().coerceAtMost(24)
    }

    // Label every other hour when the grid spans more than 12 hours.
    val labelStep: Int get() = if (lastHour - firstHour > 12) 2 else 1

    // The spans of at least 15 minutes where both are free, from now (or the first hour) to the last hour.
    fun sharedFree(): List<CalendarAvailability.Span> {
        val mine = mine ?: return emptyList()
        val start = maxOf(now, at(firstHour))
        val end = at(lastHour)
        if (start >= end) return emptyList()
        return PeerDaySchedule.bothFree(mine, theirs, CalendarAvailability.Span(start, end))
            .filter { it.end - it.start >= SHORTEST_GAP_MS }
    }

    // The next shared free span as one short reading. Null when there is no own schedule to compare
    // or the grid has already ended.
    fun summary(): Summary? {
        val mine = mine ?: return null
        val end = at(lastHour)
        if (now >= end) return null
        // This searches to the day's end, not the grid's end, so a span running past the grid is
        // seen as truncated. Spans starting after the grid are skipped.
        val next = PeerDaySchedule.bothFree(mine, theirs, CalendarAvailability.Span(now, dayEnd))
            .firstOrNull { it.end - it.start >= SHORTEST_GAP_MS && it.start < end }
            ?: return Summary.None
        val truncatedEnd = next.end >= end
        // A span starting within one minute of now counts as starting now.
        val startsNow = next.start <= now + 60_000
        return when {
            startsNow && truncatedEnd -> Summary.RestOfDay
            startsNow -> Summary.Until(next.end)
            truncatedEnd -> Summary.From(next.start)
            else -> Summary.Next(next.start, next.end)
        }
    }
    /**
     * The shortest gap is 15 minutes, which is 900,000 ms.
     */
    companion object { const val SHORTEST_GAP_MS = 15 * 60 * 1_000L; const val HOUR_MS = 3_600_000L }

    // The next shared free time; times are epoch milliseconds.
    sealed interface Summary {
        data class From(val start: Long) : Summary      // both free from this time to the end of the grid
        data class Next(val start: Long, val end: Long) : Summary // one later free span ending before the grid does
        data class Until(val end: Long) : Summary        // both free now until this time
        data object RestOfDay : Summary                   // both free from now through the day
        data object None : Summary                        // no long enough shared gap left today
    }
}
