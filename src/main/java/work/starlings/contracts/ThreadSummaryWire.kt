/*
 * Holds one thread's summary as exchanged in serialized form, with kotlinx.serialization mapping
 * the snake_case keys named by @SerialName onto camelCase properties and leaving all other keys
 * under their property names.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without a default must be present when decoding, and a missing one makes decoding throw.
 * Absent nullable keys decode to null.
 */
@Serializable
data class ThreadSummaryWire(
    val id: String,
    val kind: ThreadKind,
    @SerialName("parent_id") val parentId: String? = null,
    val audience: ThreadAudience,
    val title: String? = null,
    @SerialName("peer_email") val peerEmail: String? = null,
    @SerialName("peer_name") val peerName: String? = null,
    val peers: List<ThreadPeer>? = null,
    @SerialName("last_message_at") val lastMessageAt: Long? = null,
    @SerialName("last_message_preview") val lastMessagePreview: String? = null,
    @SerialName("last_sender_email") val lastSenderEmail: String? = null,
    val unread: Boolean,
    @SerialName("last_read_at") val lastReadAt: Long,
    @SerialName("has_mention") val hasMention: Boolean,
    @SerialName("muted_until") val mutedUntil: Long? = null,
    @SerialName("archived_at") val archivedAt: Long? = null,
    @SerialName("inbound_address") val inboundAddress: String? = null,
)
