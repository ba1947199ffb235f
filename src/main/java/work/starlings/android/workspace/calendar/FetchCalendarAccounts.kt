/*
 * Asks the client for calendar accounts through one route call; runCatching turns any exception,
 * including one from reading the response, into null.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.CalendarAccount

// Yields null when the request fails.
suspend fun fetchCalendarAccounts(
    client: StarlingsClient,
): List<CalendarAccount>? {
    return runCatching {
        val response = client.call(CalendarExtraRoutes.accounts)
        response.accounts
    }.getOrNull()
}
