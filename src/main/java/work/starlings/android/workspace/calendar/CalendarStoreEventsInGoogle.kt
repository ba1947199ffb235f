/*
 * Loads Google calendar events between from and to; errors from the call are not caught and reach
 * the caller.
 */
package work.starlings.android.workspace.calendar

import java.time.Instant
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.CalendarEventWire

internal suspend fun CalendarStore.eventsInGoogle(
    client: StarlingsClient,
    from: Instant,
    to: Instant,
): List<CalendarEventWire> {
    // A null googleConnected counts the same as false.
    if (googleConnected != true) return emptyList()
    return client.call(CalendarRoutes.events(from, to)).events
}
