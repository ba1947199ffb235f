package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * GET /api/board — one-shot mirror of a workspace.
 * `partial` names any table that failed to read; a clean mirror leaves it
 * empty. Only the snake_case members carry a [SerialName].
 */
@Serializable
internal data class CrmBoardResponse(
  val subjects: List<CrmSubjectWire>,
  val tasks: List<CrmTaskWire>,
  val issues: List<CrmIssueWire>,
  val traces: List<CardTrace>,
  @SerialName("issue_projects") val issueProjects: Map<String, String>,
  val partial: List<String>,
  /** Entity tables the server clipped at its limit — bare snake names. */
  val truncated: List<String>? = null,
  /** Listings that failed, per provider — separate from `partial`. */
  val failed: List<CrmReadFailure>? = null,
  /** `workspace.finished_at` as the server wrote it. */
  @SerialName("finished_since") val finishedSince: String,
)
