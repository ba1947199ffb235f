/*
 * Removes the named account from the store, suspending until that call returns.
 */
package work.starlings.android.workspace.calendar

private suspend fun removeCalendarAccount(store: CalendarStore, removable: String) {
    store.removeAccount(removable)
}
