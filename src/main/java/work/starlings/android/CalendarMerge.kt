package work.starlings.android

import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * Grouping of calendar entries: two entries are the SAME event when their [fingerprint]
 * (lowercased title + start + end + all-day) matches.
 */
object CalendarMerge {
    /** The representative of a group of same-event entries: the first that can be
     * responded on and is writable, else the first that can be responded on, else the
     * first writable one, else the first. Null for an empty group. */
    private fun representative(events: List<CalEvent>): CalEvent? =
        events.firstOrNull { it.canRespond && it.writable }
            ?: events.firstOrNull { it.canRespond }
            ?: events.firstOrNull { it.writable }
            ?: events.firstOrNull()

    /**
     * Collapse entries with the same [fingerprint] into [CalGroup]s: the survivor is the
     * [representative] carrying the calendar ids of its contributors. Output order: groups
     * in first-appearance order of their fingerprint.
     */
    fun consolidate(events: List<CalEvent>, zone: ZoneId): List<CalGroup> {
        // Insertion order keeps groups in the order their fingerprint first appears.
        val buckets = LinkedHashMap<String, MutableList<CalEvent>>()
        for (e in events) buckets.getOrPut(fingerprint(e, zone)) { ArrayList() }.add(e)
        // Within a bucket, the first entry from each calendar joins the group; a repeat
        // from a calendar already in the group becomes its own single-entry group.
        return buckets.values.flatMap { bucket ->
            val seen = LinkedHashSet<String>()
            val firsts = ArrayList<CalEvent>()
            val repeats = ArrayList<CalEvent>()
            // Set.add returns false for a calendar id already seen in this bucket.
            for (e in bucket) if (seen.add(e.calendarId)) firsts.add(e) else repeats.add(e)
            // A bucket always holds at least one entry, so firsts is never empty and the group
            // always exists.
            val group = representative(firsts)?.let { CalGroup(it, firsts.map { f -> f.calendarId }) }
            listOfNotNull(group) + repeats.map { CalGroup(it, listOf(it.calendarId)) }
        }
    }

    /**
     * Identity for merging: lowercased title + start + end + all-day flag, joined with `|`.
     *
     * All-day entries use their start day and the day of the last second before their
     * exclusive end (`end - 1s`, never before start) instead of the raw instants.
     */
    fun fingerprint(e: CalEvent, zone: ZoneId): String {
        // A null title counts as empty, and Locale.ROOT keeps lowercasing the same on every device
        // locale.
        val title = (e.shownTitle ?: "").lowercase(Locale.ROOT)
        return if (e.allDay) {
            // End is exclusive. A one-day entry from midnight to the next midnight gives the same
            // day twice, not two days. maxOf keeps zero-length entries from landing on the day
            // before their start.
            val endInDay = maxOf(e.start, e.end - 1_000)
            listOf(
                title,
                "all-day",
                CalendarDates.day(e.start, zone).toString(),
                CalendarDates.day(endInDay, zone).toString(),
            ).joinToString("|")
        } else {
            // Timed entries compare raw instants, so the same title at different times never
            // merges.
            listOf(title, e.start.toString(), e.end.toString(), "false").joinToString("|")
        }
    }

    /** Whether the all-day entry [e] covers [day] in [zone]: from its start day through
     * the day of the last second before its exclusive end. */
    fun allDayCovers(e: CalEvent, day: LocalDate, zone: ZoneId): Boolean {
        val startDay = CalendarDates.day(e.start, zone)
        val lastDay = CalendarDates.day(maxOf(e.start, e.end - 1_000), zone)
        return !day.isBefore(startDay) && !day.isAfter(lastDay)
    }

    /**
     * The day's rows: the entries touching [day] (all-day ones per [allDayCovers], timed
     * ones overlapping the day), consolidated, sorted all-day first, then by start.
     */
    fun groupsOn(day: LocalDate, events: List<CalEvent>, zone: ZoneId): List<CalGroup> {
        val dayStart = CalendarDates.startOfDay(day, zone)
        val dayEnd = CalendarDates.startOfDay(day.plusDays(1), zone)
        return consolidate(
            events.filter {
                // Half-open overlap: a timed entry ending exactly at dayStart, or starting at
                // dayEnd, is left out.
                if (it.allDay) allDayCovers(it, day, zone) else it.start < dayEnd && it.end > dayStart
            },
            zone,
        ).sortedWith(compareBy<CalGroup> { !it.event.allDay }.thenBy { it.event.start })
    }

    /** A day's agenda section: the day plus its rows. */
    data class DaySection(val day: LocalDate, val groups: List<CalGroup>)

    /** One section per day in [days], dropping days without rows. */
    fun agenda(days: List<LocalDate>, events: List<CalEvent>, zone: ZoneId): List<DaySection> =
        days.map { DaySection(it, groupsOn(it, events, zone)) }.filter { it.groups.isNotEmpty() }

    /**
     * The display filter: hides declined entries unless [showsDeclined], and demoted
     * entries unless [showsHidden].
     */
    fun displayed(
        events: List<CalEvent>,
        showsDeclined: Boolean = true,
        showsHidden: Boolean = false,
    ): List<CalEvent> =
        events.filterNot {
            (!showsDeclined && it.myResponse == Rsvp.DECLINED) ||
                (!showsHidden && it.demoted)
        }
}
