/*
 * Positions all-day calendar items on a visible list of days and turns drags into new times.
 * inclusiveEnd finds the last day a span covers, and dayRange maps the span onto indices in that
 * list. pack sorts those ranges by start index, longest first on ties, then puts each in the
 * lowest row that is free at its start. move converts a drag, given in columns and minutes, into a
 * new start and end that stay within the visible days.
 */
package work.starlings.android.workspace.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import work.starlings.android.CalendarDates

object CalendarAllDay {
    data class Span(
        val id: String,
        val start: Long,
        val end: Long,
    )

    data class Layout(
        val id: String,
        val startIndex: Int,
        val endIndex: Int,
        val row: Int,
    )

    data class Move(
        val start: Long,
        val end: Long,
        val dayDelta: Int,
    )

    fun inclusiveEnd(start: Long, end: Long, zone: ZoneId): LocalDate {
        val startZoned = Instant.ofEpochMilli(start).atZone(zone)
        val endZoned = Instant.ofEpochMilli(end).atZone(zone)
        val startDay = startZoned.toLocalDate()
        val endDay = endZoned.toLocalDate()
        /**
         * An end falling on a later day at midnight, or at the start's own time of day, counts as
         * exclusive: for example, Mon 09:00 to Wed 09:00 covers Mon through Tue.
         */
        if ((endZoned.toLocalTime().toSecondOfDay() == 0 || startZoned.toLocalTime().toSecondOfDay() == endZoned.toLocalTime().toSecondOfDay()) && endDay.isAfter(startDay)) {
            return endDay.minusDays(1)
        }
        /**
         * An end on or before the start day collapses to the start day.
         */
        return if (endDay.isAfter(startDay)) endDay else startDay
    }

    fun dayRange(start: Long, end: Long, days: List<LocalDate>, zone: ZoneId): IntRange? {
        if (days.isEmpty()) return null
        val first = CalendarDates.day(start, zone)
        val last = inclusiveEnd(start, end, zone)
        return days.indices
            .filter { index ->
                val day = days[index]
                // The result runs from the first matching index to the last; it is null when no
                // visible day lies in the span.
                !day.isBefore(first) && !day.isAfter(last)
            }
            .takeIf(List<Int>::isNotEmpty)
            ?.let { visible -> visible.first()..visible.last() }
    }

    fun pack(spans: List<Span>, days: List<LocalDate>, zone: ZoneId): List<Layout> {
        // rows[i] holds the end index of the last span placed in row i.
        val rows = mutableListOf<Int>()
        return spans.mapNotNull { span ->
            val range = dayRange(span.start, span.end, days, zone) ?: return@mapNotNull null
            Triple(span.id, range.first, range.last)
        }.sortedWith(
            compareBy<Triple<String, Int, Int>> { it.second }
                .thenByDescending { it.third - it.second },
        ).map { (id, startIndex, endIndex) ->
            var row = 0
            // With rows [3, 1], a span starting at 2 skips row 0 (3 >= 2) and takes row 1, whose
            // end becomes its own.
            while (row < rows.size && rows[row] >= startIndex) row++
            if (row == rows.size) rows.add(endIndex) else rows[row] = endIndex
            Layout(id = id, startIndex = startIndex, endIndex = endIndex, row = row)
        }
    }

    fun move(
        start: Long,
        end: Long,
        allDay: Boolean,
        days: List<LocalDate>,
        originIndex: Int,
        columns: Float,
        minutes: Float,
        zone: ZoneId,
        snapMinutes: Int,
    ): Move {
        val minDelta = -originIndex
        val maxDelta = days.size - 1 - originIndex
        // With originIndex 1 and 7 days, allowed deltas are -1..5, so 6.4 columns rounds to 6 and
        // clamps to 5.
        val dayDelta = columns.roundToInt().coerceIn(minDelta, maxDelta)
        val targetDay = days[(originIndex + dayDelta).coerceIn(0, days.size - 1)]
        val targetStart = CalendarDates.startOfDay(targetDay, zone)
        // Durations under one minute become one minute.
        val duration = (end - start).coerceAtLeast(MS_PER_MINUTE)
        // All-day items keep their duration but start at midnight of the target day.
        if (allDay) return Move(targetStart, targetStart + duration, dayDelta)
        val originDay = CalendarDates.day(start, zone)
        val originStart = CalendarDates.startOfDay(originDay, zone)
        // Keeps the original time of day and adds the dragged minutes.
        val candidate = targetStart + (start - originStart) + (minutes * MS_PER_MINUTE.toFloat()).toLong()
        val snap = snapMinutes.toLong() * MS_PER_MINUTE
        // Snap relative to the start of the target day.
        val snapped = targetStart + (candidate - targetStart).floorDiv(snap) * snap
        // Latest start that still ends within 24 hours of the target day's start.
        val maxStart = targetStart + (MS_PER_DAY - duration).coerceAtLeast(0L)
        val bounded = snapped.coerceIn(targetStart, maxStart)
        return Move(bounded, bounded + duration, dayDelta)
    }

    private const val MS_PER_MINUTE = 60_000L
    private const val MS_PER_DAY = 24L * 60L * MS_PER_MINUTE
}
