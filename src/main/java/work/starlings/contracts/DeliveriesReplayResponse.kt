/*
 * Serializable response body holding a single requeued count as a Long.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class DeliveriesReplayResponse(
    val requeued: Long,
)
