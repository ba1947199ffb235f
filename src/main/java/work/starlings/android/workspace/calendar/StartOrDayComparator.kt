package work.starlings.android.workspace.calendar

import java.time.LocalDate
import java.time.ZoneId

import work.starlings.android.CalendarDates

/** Orders by start time, treating a missing start as the start of [day]. */
private class StartOrDayComparator(private val day: LocalDate, private val zone: ZoneId) :
    Comparator<Triple<Any, Long?, Any?>> {
    /**
     * A missing start counts as the day's start, so it ties with entries beginning then and sorts
     * before later ones.
     */
    override fun compare(a: Triple<Any, Long?, Any?>, b: Triple<Any, Long?, Any?>) =
        compareValues(
            a.second ?: CalendarDates.startOfDay(day, zone),
            b.second ?: CalendarDates.startOfDay(day, zone),
        )
}
