package work.starlings.android.workspace.home

import work.starlings.android.api.CalendarRoutes
import work.starlings.contracts.CalendarPreferencesResponse

/**
 * Calendar preferences for the upcoming list. Best-effort: any failure
 * yields null.
 */
internal suspend fun HomeModel.loadUpcomingPrefs(): CalendarPreferencesResponse? = runCatching {
    // Every exception is swallowed here, so null cannot be told apart by cause.
    client.call(CalendarRoutes.preferences)
}.getOrNull()
