/*
 * Serializable flat record of one event linked to a subscription by id, with start and end kept as
 * strings and no defaults, so decoding needs every field.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionEventSummary(
    val id: String,
    val subscriptionId: String,
    val title: String,
    val start: String,
    val end: String,
    val allDay: Boolean,
    val location: String,
    val description: String,
    val url: String,
    val recurring: Boolean,
)
