/*
 * Defines a kotlinx.serialization record of one meeting's delivery to a destination, holding
 * revision counters, an attempt count, an optional error and timestamps.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Multi-word properties map to snake_case keys through SerialName; only lastError and deliveredAt
 * have defaults, so decoding accepts input missing those two, while every other property must be
 * present.
 */
@Serializable
data class MeetingDelivery(
    @SerialName("meeting_id") val meetingId: String,
    @SerialName("room_slug") val roomSlug: String,
    val destination: MeetingDeliveryDestination,
    val status: MeetingDeliveryStatus,
    @SerialName("requested_revision") val requestedRevision: Long,
    @SerialName("delivered_revision") val deliveredRevision: Long,
    val attempts: Long,
    @SerialName("last_error") val lastError: String? = null,
    @SerialName("requested_at") val requestedAt: Long,
    @SerialName("delivered_at") val deliveredAt: Long? = null,
    @SerialName("updated_at") val updatedAt: Long,
)
