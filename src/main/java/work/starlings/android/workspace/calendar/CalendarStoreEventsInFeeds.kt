/*
 * Loads subscription-feed event summaries for the from–to range, but only when subscribed is true.
 */
package work.starlings.android.workspace.calendar

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.SubscriptionEventSummary

internal suspend fun CoroutineScope.eventsInFeeds(
    subscribed: Boolean,
    client: StarlingsClient,
    from: Instant,
    to: Instant,
): List<SubscriptionEventSummary> {
    if (!subscribed) return emptyList()
    return try {
        client.call(CalendarRoutes.subscriptionEvents(from, to)).events
    } catch (e: Throwable) {
        // Any throwable from the call is swallowed, so a failed fetch looks the same as an empty
        // feed.
        emptyList()
    }
}
