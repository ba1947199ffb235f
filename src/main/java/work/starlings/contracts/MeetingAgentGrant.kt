/*
 * Holds one grant record that kotlinx.serialization converts to and from snake_case keys, with
 * each key mapped onto a camelCase property.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field other than revoked_at is missing, while an absent revoked_at becomes
 * null.
 */
@Serializable
data class MeetingAgentGrant(
    val id: String,
    @SerialName("workspace_id") val workspaceId: String,
    @SerialName("installation_id") val installationId: String,
    @SerialName("agent_sub") val agentSub: String,
    @SerialName("authorized_by_sub") val authorizedBySub: String,
    val kind: MeetingAgentGrantKind,
    @SerialName("meeting_id") val meetingId: String,
    @SerialName("room_slug") val roomSlug: String,
    @SerialName("source_revision") val sourceRevision: String,
    val operations: List<MeetingAgentOperation>,
    @SerialName("issued_at") val issuedAt: Long,
    @SerialName("expires_at") val expiresAt: Long,
    @SerialName("revoked_at") val revokedAt: Long? = null,
)
