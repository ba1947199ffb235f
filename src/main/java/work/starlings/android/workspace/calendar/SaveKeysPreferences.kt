/*
 * Sends the hidden and disabled calendar key lists in one preferences update and keeps the
 * preferences the server returns on the store.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarRoutes
import work.starlings.contracts.CalendarPreferencesUpdate

suspend fun CalendarStore.saveKeysPreferences(hidden: List<String>, disabled: List<String>) {
    preferences = account.client.call(
        CalendarRoutes.savePreferences(CalendarPreferencesUpdate(hiddenCalendarKeys = hidden, disabledCalendarKeys = disabled)),
    )
}
