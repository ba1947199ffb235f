/*
 * Describes a participant for kotlinx serialization, and owner is the only field that is required.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key on_behalf_of maps to onBehalfOf.
 */
@Serializable
data class ParticipantMetadata(
    val owner: Boolean,
    val client: GuestClient? = null,
    @SerialName("on_behalf_of")
    val onBehalfOf: String? = null,
    val recording: Boolean? = null,
    val registered: Boolean? = null,
)
