/*
 * Serializable record of a client's grant: id, client id and name, scopes, creation time, and
 * optional times of the last call, revocation and pausing, written under snake_case JSON keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The last three timestamps default to null, so JSON without those keys still decodes.
 */
@Serializable
public data class McpGrant(
    val id: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("client_name") val clientName: String,
    val scopes: List<McpScope>,
    @SerialName("created_at") val createdAt: Long,
    @SerialName("last_call_at") val lastCallAt: Long? = null,
    @SerialName("revoked_at") val revokedAt: Long? = null,
    @SerialName("paused_at") val pausedAt: Long? = null,
)
