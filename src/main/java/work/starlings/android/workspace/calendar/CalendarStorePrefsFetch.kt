/*
 * Loads the calendar preferences from the server. Any exception thrown by the call is caught and
 * turned into a null result, so callers never see it.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.CalendarPreferencesResponse

internal class CalendarStorePrefsFetch(
    private val client: StarlingsClient,
) {
    suspend operator fun invoke(): CalendarPreferencesResponse? =
        runCatching {
            client.call(CalendarRoutes.preferences)
        }.getOrNull()

}
