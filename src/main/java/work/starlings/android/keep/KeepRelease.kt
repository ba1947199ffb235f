/*
 * Describes one record for kotlinx.serialization: snake_case keys map onto Kotlin properties, an
 * agent is a nested object, and timestamps and status stay unparsed strings.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from the input, while every other field must be present
 * or decoding fails.
 */
@Serializable
data class KeepRelease(
    val id: String,
    @SerialName("vault_id") val vaultId: String,
    @SerialName("item_id") val itemId: String,
    @SerialName("item_name") val itemName: String,
    val agent: Agent,
    val approver: String,
    val task: String,
    val reason: String? = null,
    val status: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("fetched_at") val fetchedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("ended_by") val endedBy: String? = null,
) {
    /**
     * Decoded from a nested object whose two keys are both required.
     */
    @Serializable
    data class Agent(val address: String, val name: String)
}
