/*
 * Carries one meeting's context as a kotlinx.serialization data class, with each multi-word
 * property read from and written to a snake_case JSON key given by its SerialName. It holds
 * identifiers, revision and timing numbers, participants, segments and earlier proposals, and uses
 * nested item types for the lists.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, input may leave out contentKind, title, subject and agenda, which then fall back
 * to UNTRUSTED_MEETING_SOURCE or null. Every other property has no default and must be present.
 */
@Serializable
data class MeetingAgentContext(
    @SerialName("workspace_id")
    val workspaceId: String,
    @SerialName("installation_id")
    val installationId: String,
    @SerialName("agent_sub")
    val agentSub: String,
    @SerialName("actor_sub")
    val actorSub: String,
    @SerialName("room_slug")
    val roomSlug: String,
    @SerialName("meeting_id")
    val meetingId: String,
    @SerialName("source_revision")
    val sourceRevision: String,
    @SerialName("grant_id")
    val grantId: String,
    @SerialName("invocation_id")
    val invocationId: String,
    @SerialName("run_id")
    val runId: String,
    @SerialName("correlation_id")
    val correlationId: String,
    @SerialName("expected_result_revision")
    val expectedResultRevision: Long,
    @SerialName("content_kind")
    val contentKind: MeetingAgentContextContentKind = MeetingAgentContextContentKind.UNTRUSTED_MEETING_SOURCE,
    @SerialName("started_at")
    val startedAt: Long,
    @SerialName("ended_at")
    val endedAt: Long,
    val title: String? = null,
    val participants: List<MeetingAgentContextParticipantsItem>,
    val segments: List<MeetingAgentContextSegmentsItem>,
    val subject: MeetingAgentContextSubject? = null,
    val agenda: String? = null,
    @SerialName("previous_proposals")
    val previousProposals: List<MeetingAgentContextPreviousProposalsItem>,
    @SerialName("skill_version")
    val skillVersion: String,
)
