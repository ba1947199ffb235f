/*
 * Finds which timed calendar events overlap a candidate event and formats the earliest overlap as
 * one line of text. Wire events are first reduced to Event, and conflicts compares them using
 * half-open start–end intervals. It returns the overlaps sorted by start time, then by title. line
 * reads only the head and size of that sorted list.
 */
package work.starlings.android.workspace.home

import android.content.Context
import work.starlings.android.R
import work.starlings.android.Upcoming
import work.starlings.android.workspace.work.WorkFormat
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarEventWire

/**
 * Local conflict layer for event invitations.
 *
 * Compares a candidate event against a list of other events and reports the timed ones it overlaps.
 */
object CalendarConflicts {

    data class Event(
        val id: String,
        val title: String,
        val start: Long?,
        val end: Long?,
        val allDay: Boolean,
        val declined: Boolean,
    ) {
        companion object {
            /**
             * declined is true only when an attendee marked isSelf has DECLINED status, and false
             * when no such attendee exists.
             */
            fun of(e: CalendarEventWire): Event =
                Event(
                    id = e.id,
                    title = e.title,
                    start = Upcoming.parse(e.start),
                    end = Upcoming.parse(e.end),
                    allDay = e.allDay,
                    declined = e.attendees.any { it.isSelf && it.status == CalendarAttendeeStatus.DECLINED },
                )
        }
    }

    data class Conflict(
        val id: String,
        val title: String?,
        val start: Long,
        val end: Long,
    )

    fun conflicts(candidate: Event, among: List<Event>): List<Conflict> {
        /**
         * An all-day candidate, or one with a missing or non-positive span, has no conflicts.
         */
        val (start, end) = interval(candidate) ?: return emptyList()
        return among
            .mapNotNull { other ->
                if (other.declined || sameScheduledEvent(candidate, other)) return@mapNotNull null
                val (otherStart, otherEnd) = interval(other) ?: return@mapNotNull null
                // The intervals are half-open, so 9:00–10:00 and 10:00–11:00 do not overlap,
                // because 10:00 >= otherEnd 10:00.
                if (start >= otherEnd || otherStart >= end) return@mapNotNull null
                Conflict(
                    id = other.id,
                    title = displayTitle(other.title),
                    start = otherStart,
                    end = otherEnd,
                )
            }
            .sortedWith(compareBy<Conflict> { it.start }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title.orEmpty() })
    }

    private fun interval(e: Event): Pair<Long, Long>? {
        if (e.allDay) return null
        val start = e.start ?: return null
        val end = e.end ?: return null
        // A zero-length or reversed span gives null, so that event never counts as overlapping.
        return if (end > start) start to end else null
    }

    private fun sameScheduledEvent(a: Event, b: Event): Boolean {
        // Events also match when both have full times that are exactly equal and trimmed titles
        // that are equal ignoring case, so a second copy of the candidate is not reported.
        if (a.id == b.id) return true
        val aStart = a.start
        val aEnd = a.end
        val bStart = b.start
        val bEnd = b.end
        if (aStart == null || aEnd == null || bStart == null || bEnd == null) return false
        return aStart == bStart && aEnd == bEnd &&
            displayTitle(a.title).orEmpty().equals(displayTitle(b.title).orEmpty(), ignoreCase = true)
    }

    private fun displayTitle(title: String): String? =
        title.trim().takeIf { it.isNotEmpty() }

    fun line(context: Context, conflicts: List<Conflict>): String? {
        val first = conflicts.firstOrNull() ?: return null
        // With three conflicts the extra text is formatted with 2, and with one conflict it is
        // empty.
        val more = if (conflicts.size > 1) {
            context.getString(R.string.home_invite_conflicts_more, conflicts.size - 1)
        } else {
            ""
        }
        // A blank title becomes null in displayTitle, so it falls back here to the untitled
        // string.
        val title = first.title ?: context.getString(R.string.home_untitled_event)
        return context.getString(
            R.string.home_invite_conflicts,
            title,
            WorkFormat.time(first.start) + "–" + WorkFormat.time(first.end),
            more,
        )
    }
}
