/*
 * Holds a meeting agent's result as serializable data: the workspace, installation, agent, actor,
 * room, meeting, grant, invocation, run and correlation identifiers, the source revision and
 * expected result revision, and the generated title, summary, action items, decision candidates,
 * open questions and optional follow-up.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName maps its property to a snake_case key, while title, summary and model keep their
 * own names. Only followUp has a default, so decoding treats a missing follow_up as null and fails
 * on any other absent key.
 */
@Serializable
public data class MeetingAgentResult(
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
  val title: String,
  val summary: String,
  @SerialName("action_items")
  val actionItems: List<MeetingAgentResultActionItemsItem>,
  @SerialName("decision_candidates")
  val decisionCandidates: List<MeetingAgentResultDecisionCandidatesItem>,
  @SerialName("open_questions")
  val openQuestions: List<String>,
  @SerialName("follow_up")
  val followUp: MeetingAgentResultFollowUp? = null,
  val model: String,
  @SerialName("skill_version")
  val skillVersion: String,
)
