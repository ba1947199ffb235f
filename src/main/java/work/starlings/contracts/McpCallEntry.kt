package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One recorded Model Context Protocol (MCP) call.
 */
@Serializable
data class McpCallEntry(
    val id: String,
    val ts: Long,
    val principal: McpCallPrincipal,
    @SerialName("actor_email") val actorEmail: String,
    @SerialName("client_name") val clientName: String? = null,
    val method: McpCallMethod,
    val name: String,
    val args: String? = null,
    val outcome: McpCallOutcome,
    val detail: String? = null,
    @SerialName("duration_ms") val durationMs: Long,
    /** Absent when the call was not marked as replayed. */
    val replayed: Boolean? = null,
)
