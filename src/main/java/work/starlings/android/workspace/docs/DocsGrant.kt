package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One access grant on a document: the link it hands out, the role it admits, the address it is
 * bound to (null: anyone with the link) and how often it was used. A revoked grant keeps its row.
 */
@Serializable
data class DocsGrant(
    val id: String,
    val url: String,
    val role: String,
    val email: String? = null,
    @SerialName("use_count") val useCount: Int = 0,
    @SerialName("revoked_at") val revokedAt: String? = null,
)
