package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.GoogleCalendarListEntry
import work.starlings.contracts.GoogleCalendarListResponse

suspend fun fetchGoogleCalendarEntries(
    client: StarlingsClient,
): List<GoogleCalendarListEntry> {
    // Nothing is caught here, so a failed call or a response of another type throws to the caller.
    val response = client.call(CalendarExtraRoutes.calendars) as GoogleCalendarListResponse
    return response.calendars
}
