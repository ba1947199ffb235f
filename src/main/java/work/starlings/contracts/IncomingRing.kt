package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An outstanding call waiting for the recipient, as seen from the recipient's side.
 */
@Serializable
public data class IncomingRing(
    val kind: RingKind,
    @SerialName("caller_email") val callerEmail: String,
    @SerialName("caller_name") val callerName: String? = null,
    @SerialName("room_slug") val roomSlug: String? = null,
    @SerialName("created_at") val createdAt: Long,
    @SerialName("expires_at") val expiresAt: Long,
)
