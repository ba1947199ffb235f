/*
 * Holds one vault's full detail decoded from JSON with snake_case keys, bundling its wrapped key
 * and key version with its members and item summaries.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only icon and projectId have defaults, so decoding fails when any other field is missing from
 * the input.
 */
@Serializable
data class KeepVaultDetail(
    val id: String,
    val name: String,
    val icon: String? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("key_version") val keyVersion: Int,
    @SerialName("wrapped_key") val wrappedKey: KeepWrappedKey,
    @SerialName("member_count") val memberCount: Int,
    @SerialName("item_count") val itemCount: Int,
    @SerialName("created_by") val createdBy: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    val members: List<KeepVaultMember>,
    @SerialName("recovery_wrapped") val recoveryWrapped: Boolean,
    val items: List<KeepItemSummary>,
)
