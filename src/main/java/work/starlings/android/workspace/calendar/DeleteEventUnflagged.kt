/*
 * Deletes one event through the store, passing false as the flag, and returns the store's Boolean
 * result.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.CalEvent

internal suspend fun deleteEventUnflagged(store: CalendarStore, event: CalEvent): Boolean = store.delete(event, false)
