package work.starlings.android

import java.time.LocalDate
import java.time.ZoneId

/**
 * Overlap lanes: greedy interval coloring per day column. Timed entries whose intervals
 * intersect within the same day split the column width rather than stack on top of each
 * other. All-day entries are left out.
 *
 * Algorithm: sort spans by start ascending, then longer ones first. Each span takes the
 * smallest lane not used by a still-running span. Overlapping spans form a group, and
 * every span in a group gets the group's lane count as its column count.
 */
object CalendarPacking {

    /** The part of the timed entry [e] that falls inside [day] in [zone], or `null` for
     * all-day entries and entries not intersecting the day. */
    fun daySegment(e: CalEvent, day: LocalDate, zone: ZoneId): TimedSpan? {
        if (e.allDay) return null
        val dayStart = CalendarDates.startOfDay(day, zone)
        val dayEnd = CalendarDates.startOfDay(day.plusDays(1), zone)
        // Half-open test: an entry that only touches a day boundary does not count for that day.
        if (e.start >= dayEnd || e.end <= dayStart) return null
        // The span is clipped to the day, so an overnight entry yields one segment per day it
        // touches.
        return TimedSpan(e.id, maxOf(e.start, dayStart), minOf(e.end, dayEnd))
    }

    fun pack(spans: List<TimedSpan>): List<PackedSpan> {
        // Sort: earlier start first; ties favor the longer event.
        val sorted = spans.sortedWith(compareBy<TimedSpan> { it.start }.thenByDescending { it.end })

        val lanes = HashMap<String, Int>()
        // Spans still running, with their lanes.
        val active = ArrayList<Pair<TimedSpan, Int>>()
        val groups = ArrayList<List<String>>()
        var groupIds = ArrayList<String>()
        var groupEnd = Long.MIN_VALUE

        for (span in sorted) {
            // A span ending exactly when this one starts frees its lane for reuse.
            active.removeAll { it.first.end <= span.start }
            // groupEnd is the latest end so far, so a chain of overlaps forms one group even when
            // its first and last spans never meet.
            if (span.start >= groupEnd) {
                // Nothing in the current group overlaps this span: start a new group.
                if (groupIds.isNotEmpty()) groups.add(groupIds)
                groupIds = ArrayList()
                groupEnd = span.end
            } else {
                groupEnd = maxOf(groupEnd, span.end)
            }
            groupIds.add(span.id)
            val usedLanes = active.map { it.second }.toSet()
            var lane = 0
            while (lane in usedLanes) lane++ // smallest free lane
            lanes[span.id] = lane
            active.add(span to lane)
        }
        if (groupIds.isNotEmpty()) groups.add(groupIds)

        // Column count per span = 1 + the highest lane used in its group.
        val columns = HashMap<String, Int>()
        for (ids in groups) {
            // Example: A 9–11 takes lane 0, B 10–12 lane 1, C 11–13 reuses lane 0. The group has
            // two lanes, so all three get two columns.
            val laneCount = (ids.mapNotNull { lanes[it] }.maxOrNull() ?: 0) + 1
            for (id in ids) columns[id] = laneCount
        }
        return sorted.map { PackedSpan(it.id, lanes[it.id] ?: 0, maxOf(1, columns[it.id] ?: 1)) }
    }

    /** Clock snapping: round `ms` up to the step in `minutes` minutes. */
    fun snapUp(ms: Long, minutes: Int): Long {
        val step = minutes * 60_000L
        // This rounds up to a multiple of step: 61_000 ms with 1 minute gives 120_000, while exact
        // multiples stay unchanged. A minutes value of zero divides by zero and throws.
        return ((ms + step - 1) / step) * step
    }
}
