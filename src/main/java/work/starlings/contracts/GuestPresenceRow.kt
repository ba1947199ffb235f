/*
 * Carries one guest presence record through kotlinx serialization, with the stage encoded as a
 * plain string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Only id, stage, seenAt and createdAt must be present when decoding, because the other fields
 * default to null.
 */
@Serializable
data class GuestPresenceRow(
    val id: String,
    val stage: GuestPresenceStage,
    val name: String? = null,
    val city: String? = null,
    val country: String? = null,
    val bookingToken: String? = null,
    val client: GuestClient? = null,
    val seenAt: Long,
    val createdAt: Long,
)
