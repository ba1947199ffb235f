package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.CalendarAccount
import work.starlings.contracts.CalendarAccountListResponse

// Yields null when the request fails.
suspend fun fetchCalendarAccounts(
    client: StarlingsClient,
): List<CalendarAccount>? {
    return runCatching {
        // A response of any other type fails this cast inside runCatching, so it also yields null.
        val response = client.call(CalendarExtraRoutes.accounts) as CalendarAccountListResponse
        response.accounts
    }.getOrNull()
}
