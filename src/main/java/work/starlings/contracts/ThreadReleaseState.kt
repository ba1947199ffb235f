package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Release metadata for a thread: who approved it, when it expires, which
 * vault item it covers and, once it has been used or ended, when and by whom.
 */
@Serializable
data class ThreadReleaseState(
    val status: ThreadReleaseStatus,
    @SerialName("approver_email") val approverEmail: String,
    @SerialName("approver_name") val approverName: String? = null,
    @SerialName("approved_at") val approvedAt: Long,
    @SerialName("expires_at") val expiresAt: Long,
    @SerialName("vault_id") val vaultId: String,
    @SerialName("item_name") val itemName: String,
    @SerialName("used_at") val usedAt: Long? = null,
    @SerialName("ended_at") val endedAt: Long? = null,
    @SerialName("ended_by_email") val endedByEmail: String? = null,
)
