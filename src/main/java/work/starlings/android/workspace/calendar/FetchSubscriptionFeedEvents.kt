package work.starlings.android.workspace.calendar

import java.time.Instant

import work.starlings.android.CalCalendar
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.SubscriptionEventSummary

// Empty when nothing is subscribed or the request fails.
suspend fun fetchSubscriptionFeedEvents(
    subscribed: List<CalCalendar>,
    client: StarlingsClient,
    from: Instant,
    to: Instant,
): List<SubscriptionEventSummary> {
    // Only the emptiness of subscribed is checked; its entries never reach the request.
    if (subscribed.isEmpty()) return emptyList()
    // Failures give an empty list, indistinguishable from having no events.
    return runCatching {
        val route = CalendarRoutes.subscriptionEvents(from, to)
        val response = client.call(route)
        response.events
    }.getOrDefault(emptyList())
}
