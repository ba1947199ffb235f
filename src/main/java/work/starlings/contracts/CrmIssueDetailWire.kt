package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire model of an issue detail. */
@Serializable
data class CrmIssueDetailWire(
    val id: String,
    val number: Long,
    val owner: String,
    val repo: String,
    val title: String,
    val state: CrmIssueState,
    val url: String,
    val labels: List<String>,                                           // label names
    @SerialName("label_details") val labelDetails: List<CrmIssueLabel>? = null,  // full label objects
    @SerialName("assignee_login") val assigneeLogin: String? = null,
    val assignees: List<CrmIssueUser>? = null,                          // full assignee objects
    val author: CrmIssueUser? = null,                                   // issue author
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("state_reason") val stateReason: String? = null,
    @SerialName("issue_type") val issueType: String? = null,            // issue type; null = none
    val milestone: String? = null,                                      // milestone title
    @SerialName("milestone_detail") val milestoneDetail: CrmIssueMilestone? = null, // full milestone object
    val comments: Long,                                                 // comment count
    val reactions: Map<String, Long>? = null,                           // reaction counts by key
    @SerialName("sub_issues") val subIssues: CrmIssueSubIssues? = null,
    val body: String,
    @SerialName("comments_list") val commentsList: List<CrmIssueComment>,
    val timeline: List<CrmIssueEvent>? = null,                          // timeline events
    @SerialName("sub_issue_list") val subIssueList: List<CrmSubIssue>? = null, // child issues
)
