/*
 * Duplicates one event into the given calendar through the store and returns the store's Boolean
 * result unchanged.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent

internal suspend fun duplicateEvent(store: CalendarStore, event: CalEvent, calendar: CalCalendar): Boolean = store.duplicate(event, calendar)
