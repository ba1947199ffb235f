/*
 * Holds one vault's summary as decoded from JSON, where snake_case keys map to camelCase
 * properties.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only icon and projectId have defaults, so they may be absent from the JSON, while every other
 * key must be present for decoding to succeed.
 */
@Serializable
data class KeepVaultSummary(
    val id: String,
    val name: String,
    val icon: String? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("key_version") val keyVersion: Int,
    @SerialName("wrapped_key") val wrappedKey: KeepWrappedKey,
    @SerialName("recovery_wrapped") val recoveryWrapped: Boolean,
    @SerialName("member_count") val memberCount: Int,
    @SerialName("item_count") val itemCount: Int,
    @SerialName("created_by") val createdBy: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
)
