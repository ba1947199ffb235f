/*
 * Deletes one event through the store, passing true as the flag, and returns the store's Boolean
 * result.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.CalEvent

internal suspend fun deleteEventFlagged(store: CalendarStore, event: CalEvent): Boolean = store.delete(event, true)
