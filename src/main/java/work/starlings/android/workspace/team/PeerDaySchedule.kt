/*
 * Splits one calendar day into available and busy blocks and finds time when two people are both
 * free. window spans from a date's start of day to the next date's start of day. today fills the
 * gaps between the busy spans CalendarAvailability reports inside that window. bothFree merges the
 * busy parts of two block lists and returns the gaps left in a given window.
 */
package work.starlings.android.workspace.team

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import work.starlings.android.CalendarDates
import work.starlings.android.workspace.calendar.CalendarAvailability
import work.starlings.android.workspace.team.PeerScheduleBlock.Kind
import work.starlings.contracts.CalendarFreeBusyPerson

// One person's day as a sequence of available and busy blocks, built from their free/busy data.
object PeerDaySchedule {
    fun today(person: CalendarFreeBusyPerson, now: Long, zone: ZoneId): List<PeerScheduleBlock> {
        val day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val window = window(day, zone)
        val out = ArrayList<PeerScheduleBlock>()
        var cursor = window.start
        // Each gap before a busy span becomes an AVAILABLE block. maxOf keeps the cursor from
        // moving back when a span ends inside an earlier one.
        for (span in CalendarAvailability.busy(listOf(person), window, zone)) {
            if (cursor < span.start) out.add(PeerScheduleBlock(Kind.AVAILABLE, cursor, span.start))
            out.add(PeerScheduleBlock(Kind.BUSY, span.start, span.end))
            cursor = maxOf(cursor, span.end)
        }
        if (cursor < window.end) out.add(PeerScheduleBlock(Kind.AVAILABLE, cursor, window.end))
        return out
    }

    /**
     * The end is the next date's start rather than a fixed 24 hours after start.
     */
    fun window(day: LocalDate, zone: ZoneId): CalendarAvailability.Span {
        val start = CalendarDates.startOfDay(day, zone)
        val end = CalendarDates.startOfDay(day.plusDays(1), zone)
        return CalendarAvailability.Span(start, end)
    }

    // The gaps in the window where neither schedule has a busy block.
    fun bothFree(
        mine: List<PeerScheduleBlock>,
        theirs: List<PeerScheduleBlock>,
        window: CalendarAvailability.Span,
    ): List<CalendarAvailability.Span> {
        // The checks are strict, so blocks that only touch a window edge are dropped.
        val busy = (mine + theirs)
            .filter { it.kind == Kind.BUSY && it.end > window.start && it.start < window.end }
            .sortedBy { it.start }
        val free = ArrayList<CalendarAvailability.Span>()
        var cursor = window.start
        // Example: busy 9–10 and 9:30–11 in a window of 8–17 give free spans 8–9 and 11–17. The
        // second block starts behind the cursor at 10, adds no gap, and only moves the cursor to
        // 11.
        for (block in busy) {
            if (block.start > cursor) free.add(CalendarAvailability.Span(cursor, block.start))
            cursor = maxOf(cursor, block.end)
        }
        if (cursor < window.end) free.add(CalendarAvailability.Span(cursor, window.end))
        return free
    }
}
