/*
 * Serializable request to change one issue, found by owner, repo and number; every other field is
 * optional.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, except milestone, which defaults to Patch.Omit; project_id and
 * state_reason are serialized in snake_case.
 */
@Serializable
data class CrmIssueUpdate(
    val owner: String,
    val repo: String,
    val number: Long,
    @SerialName("project_id") val projectId: String? = null,
    val title: String? = null,
    val body: String? = null,
    val state: CrmIssueState? = null,
    @SerialName("state_reason") val stateReason: CrmIssueUpdateStateReason? = null,
    val labels: List<String>? = null,
    val assignees: List<String>? = null,
    val milestone: Patch<Long> = Patch.Omit,
    val comment: String? = null,
)
