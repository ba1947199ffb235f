package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable wire record of a single issue. The fields up to `labels` and `comments` are required;
 * the rest are optional and left out of the output while null.
 */
@Serializable
data class CrmIssueWire(
    /** Stable per-issue id. */
    val id: String,
    val number: Long,
    val owner: String,
    val repo: String,
    val title: String,
    val state: CrmIssueState,
    val url: String,
    val labels: List<String>,
    @SerialName("label_details")
    val labelDetails: List<CrmIssueLabel>? = null,
    /** Single display login; optional on the wire. */
    @SerialName("assignee_login")
    val assigneeLogin: String? = null,
    val assignees: List<CrmIssueUser>? = null,
    val author: CrmIssueUser? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("updated_at")
    val updatedAt: String? = null,
    @SerialName("closed_at")
    val closedAt: String? = null,
    @SerialName("state_reason")
    val stateReason: String? = null,
    @SerialName("issue_type")
    val issueType: String? = null,
    val milestone: String? = null,
    @SerialName("milestone_detail")
    val milestoneDetail: CrmIssueMilestone? = null,
    val comments: Long,
    val reactions: Map<String, Long>? = null,
    @SerialName("sub_issues")
    val subIssues: CrmIssueSubIssues? = null,
)
