/*
 * Unsubscribes the given calendar through the store, suspending until that call returns.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.CalCalendar

private suspend fun unsubscribeCalendar(store: CalendarStore, calendar: CalCalendar) {
    store.unsubscribe(calendar)
}
