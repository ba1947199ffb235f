/*
 * Serializable wrapper that holds a list of event summaries under one events key.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionEventsResponse(
    val events: List<SubscriptionEventSummary>,
)
