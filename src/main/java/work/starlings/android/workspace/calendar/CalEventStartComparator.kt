/*
 * Orders calendar events by their start values, earliest first, using compareValues.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.CalEvent

private class CalEventStartComparator : Comparator<CalEvent> {
    override fun compare(a: CalEvent, b: CalEvent) = compareValues(a.start, b.start)
}
