/*
 * Serializable wrapper holding exactly one calendar subscription.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CalendarSubscriptionResponse(
    val subscription: CalendarSubscription
)
