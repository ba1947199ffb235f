/*
 * Serializable wrapper holding a list of calendar subscriptions.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarSubscriptionListResponse(
    val subscriptions: List<CalendarSubscription>
)
