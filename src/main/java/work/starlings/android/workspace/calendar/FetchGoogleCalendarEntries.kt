package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.GoogleCalendarListEntry

suspend fun fetchGoogleCalendarEntries(
    client: StarlingsClient,
): List<GoogleCalendarListEntry> {
    // Nothing is caught here, so a failed call throws to the caller.
    val response = client.call(CalendarExtraRoutes.calendars)
    return response.calendars
}
