/*
 * Serializable response body that lists MeetingDelivery entries under the "due" key.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class DeliveriesResponse(
    val due: List<MeetingDelivery>,
)
