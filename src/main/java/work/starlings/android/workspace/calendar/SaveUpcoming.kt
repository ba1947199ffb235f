/*
 * Saves upcoming-view choices: an optional calendar selection first, then excluded subscriptions;
 * only the second call's returned preferences are kept.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarRoutes
import work.starlings.contracts.CalendarPreferencesUpdate

suspend fun CalendarStore.saveUpcoming(selected: List<String>?, excluded: Set<String>) {
    if (selected != null) {
        account.client.call(
            CalendarRoutes.savePreferences(CalendarPreferencesUpdate(selectedCalendarIds = selected)),
        )
        calendarListAt = 0L
    }
    // Sorting gives the set a stable order when sent.
    preferences = account.client.call(
        CalendarRoutes.savePreferences(CalendarPreferencesUpdate(upcomingExcludedSubscriptionIds = excluded.sorted())),
    )
}
