/*
 * Fetches events for the from-to instant range, making no call at all when not connected.
 */
package work.starlings.android.workspace.calendar

import java.time.Instant

import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.CalendarEventWire

suspend fun fetchGoogleEvents(
    connected: Boolean,
    client: StarlingsClient,
    from: Instant,
    to: Instant,
): List<CalendarEventWire> {
    // The caller cannot tell a disconnected state from a range with no events.
    if (!connected) return emptyList()
    val route = CalendarRoutes.events(from, to)
    // Not caught here: call failures propagate to the caller.
    val response = client.call(route)
    return response.events
}
