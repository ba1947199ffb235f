/*
 * Orders events by ascending start time; ties compare as equal.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.CalEvent

internal val CalendarStore.sortedByStart: Comparator<CalEvent>
    get() = Comparator { lhs, rhs -> lhs.start.compareTo(rhs.start) }
