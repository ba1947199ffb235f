/*
 * Holds one agent invocation against a meeting as a kotlinx.serialization record, with its
 * operation encoded through the enum's serial names.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Multi-word properties map to snake_case keys, while id, kind and operation keep their Kotlin
 * names as keys.
 */
@Serializable data class MeetingAgentInvocation(
    val id: String,
    val kind: AgentInvocationKind,
    @SerialName("workspace_id") val workspaceId: String,
    @SerialName("installation_id") val installationId: String,
    @SerialName("agent_sub") val agentSub: String,
    @SerialName("actor_sub") val actorSub: String,
    @SerialName("meeting_id") val meetingId: String,
    @SerialName("room_slug") val roomSlug: String,
    @SerialName("source_revision") val sourceRevision: String,
    @SerialName("grant_id") val grantId: String,
    val operation: MeetingAgentOperation,
    @SerialName("causation_id") val causationId: String,
)
