/*
 * Fetches the calendar status from the server. Unlike the preferences fetch, this lets errors from
 * the call reach the caller.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.CalendarStatus

internal class CalendarStoreStatusFetch(
    private val client: StarlingsClient,
) {
    suspend operator fun invoke(): CalendarStatus =
        client.call(CalendarRoutes.status)

}
