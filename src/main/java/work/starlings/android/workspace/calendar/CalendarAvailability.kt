package work.starlings.android.workspace.calendar

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min
import work.starlings.android.CalendarDates
import work.starlings.contracts.CalendarFreeBusyPerson

object CalendarAvailability {
    const val DAY_START_HOUR = 8
    const val DAY_END_HOUR = 20

    // A person's calendar counts as read when the server reported no error for it.
    private fun readable(person: CalendarFreeBusyPerson): Boolean = person.error.isEmpty()

    // Everyone's readable busy time clipped to the window, as one sorted list with
    // touching or overlapping intervals merged.
    fun busy(people: List<CalendarFreeBusyPerson>, window: Span, zone: ZoneId): List<Span> {
        val spans = people.filter { readable(it) }
            .flatMap { person ->
                person.busy.mapNotNull { interval ->
                    val start = CalendarDates.parse(interval.start, zone) ?: return@mapNotNull null
                    val end = CalendarDates.parse(interval.end, zone) ?: return@mapNotNull null
                    // Intervals with an unreadable time, zero or negative length, or lying wholly
                    // outside the window are dropped. One ending exactly at window.start is
                    // dropped too.
                    if (end <= start || start >= window.end || end <= window.start) return@mapNotNull null
                    Span(max(start, window.start), min(end, window.end))
                }
            }
            .sortedBy { it.start }
        // Sorted by start, so a span can only overlap the last merged one. A span starting exactly
        // at last.end is merged, so 9:00–10:00 and 10:00–11:00 become 9:00–11:00.
        return spans.fold<Span, MutableList<Span>>(mutableListOf()) { merged, span ->
            val last = merged.lastOrNull()
            // Ends are maxed because a later-starting span may lie wholly inside the last one.
            if (last != null && span.start <= last.end) merged[merged.lastIndex] = Span(last.start, max(last.end, span.end))
            else merged += span
            merged
        }
    }

    // Addresses of the people with a readable calendar who are busy somewhere inside
    // the slot. People whose calendar couldn't be read are left out.
    fun conflicts(people: List<CalendarFreeBusyPerson>, slot: Span, zone: ZoneId): List<String> = people
        .filter { readable(it) }
        .filter { person ->
            person.busy.any { b ->
                val s = CalendarDates.parse(b.start, zone) ?: return@any false
                val e = CalendarDates.parse(b.end, zone) ?: return@any false
                // Half-open overlap, so a busy block ending exactly at slot.start is no conflict.
                // Busy times are not clipped to any window here.
                s < slot.end && e > slot.start
            }
        }
        .map { it.email }

    // Addresses whose calendar the server did NOT read.
    fun unreadable(people: List<CalendarFreeBusyPerson>): List<String> =
        people.filter { !readable(it) }.map { it.email }

    // The DAY_START_HOUR..DAY_END_HOUR band of the day, widened to take in the slot
    // but never reaching past the day itself.
    fun window(slot: Span, day: LocalDate, zone: ZoneId): Span {
        val dayStart = CalendarDates.startOfDay(day, zone)
        val dayEnd = CalendarDates.startOfDay(day.plusDays(1), zone)
        // A slot of 7:00–9:00 gives 7:00–20:00. A slot of 19:00–23:00 gives 8:00–23:00.
        return Span(
            max(dayStart, min(dayStart + DAY_START_HOUR * 3_600_000L, slot.start)),
            min(dayEnd, max(dayStart + DAY_END_HOUR * 3_600_000L, slot.end)),
        )
    }

    // The point at this ratio along the window, snapped down to a multiple of
    // snapMinutes.
    fun pick(window: Span, ratio: Float, snapMinutes: Int): Long {
        // At least one minute, so an empty or reversed window still yields a point. For an
        // 8:00–20:00 window, ratio 0.5 and snap 15, raw is 14:00.
        val span = max(60_000L, window.end - window.start)
        val raw = window.start + (span * ratio.coerceIn(0f, 1f)).toLong()
        // Multiples are counted from the epoch, not from window.start.
        val step = snapMinutes * 60_000L
        return (raw / step) * step
    }

    data class Suggestion(val email: String, val name: String)

    // Autocomplete: suggestions whose address or any name word starts with what was
    // typed, at most six. Already-added addresses and your own are never offered.
    fun matches(
        suggestions: List<Suggestion>,
        typed: String,
        taken: Collection<String>,
        you: String?,
    ): List<Suggestion> {
        val query = typed.trim().lowercase()
        if (query.isEmpty()) return emptyList()
        /**
         * Addresses are compared case-insensitively.
         */
        val skip = (taken.map { it.lowercase() } + listOfNotNull(you?.lowercase())).toSet()
        return suggestions
            .filter { it.email.lowercase() !in skip }
            .filter { s ->
                s.email.lowercase().startsWith(query) ||
                    s.name.lowercase().split(' ').any { it.startsWith(query) }
            }
            .take(6)
    }

    data class Span(val start: Long, val end: Long)
}
