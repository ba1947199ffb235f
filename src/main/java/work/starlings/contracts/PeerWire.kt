package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The unified peer contract: one entry per peer, human or agent (see [kind]),
 * in the shape peer data crosses the wire.
 */
@Serializable
data class PeerWire(
    val email: String,
    @SerialName("favorite_ref") val favoriteRef: String? = null,
    val name: String? = null,
    val kind: PeerKindValue,
    /**
     * Routing slug for the peer's shareable room.
     */
    @SerialName("room_slug") val roomSlug: String? = null,
    /**
     * Display name of the live room the peer is in.
     */
    @SerialName("in_room_slug") val inRoomSlug: String? = null,
    val status: PeerStatusValue,
    // Agent-specific state, null when not set.
    @SerialName("agent_state") val agentState: AgentState? = null,
    val since: Long? = null,
    @SerialName("last_seen_at") val lastSeenAt: Long,
    @SerialName("last_client") val lastClient: String? = null,
    val clients: List<PeerClientValue>,
    @SerialName("client_versions") val clientVersions: PeerClientVersions? = null,
    @SerialName("busy_until") val busyUntil: Long? = null,
    @SerialName("dnd_until") val dndUntil: Long? = null,
    val intent: PeerIntent? = null,
    @SerialName("intent_until") val intentUntil: Long? = null,
    val invisible: Boolean,
    // Stored avatar timestamp plus the avatar identity fields of agent rows.
    @SerialName("avatar_updated_at") val avatarUpdatedAt: Long? = null,
    @SerialName("agent_avatar") val agentAvatar: AgentAvatarIdentityWire? = null,
    // Number of participants visible in the peer's room.
    val participants: Long,
    @SerialName("is_self") val isSelf: Boolean,
    // Published timezone and working-hours window.
    val timezone: String? = null,
    @SerialName("working_hours") val workingHours: PeerWorkingHours? = null,
    // Profile fields a user publishes about themselves.
    val title: String? = null,
    val pronouns: String? = null,
    // Capability snapshot for an agent peer.
    val manifest: AgentManifestWire? = null,
    // Live activity of an agent peer.
    val activity: AgentActivityWire? = null,
)
