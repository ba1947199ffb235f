package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One vault as listed in a recovery kit: its metadata, its members and its
 * key wrapped to the recovery key.
 */
@Serializable
data class KeepRecoveryVaultEntry(
    val id: String,
    val name: String,
    val icon: String? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("key_version") val keyVersion: Int,
    @SerialName("member_count") val memberCount: Int,
    val members: List<String>,
    @SerialName("recovery_wrapped_key") val recoveryWrappedKey: KeepWrappedKey,
)
