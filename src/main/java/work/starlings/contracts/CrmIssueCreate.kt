package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Files a GitHub issue in a project's repository, optionally promoted from a task. */
@Serializable
data class CrmIssueCreate(
    @SerialName("project_id") val projectId: String,
    @SerialName("task_id") val taskId: String? = null,
    val title: String,
    val body: String? = null,
    val labels: List<String>? = null,
    val assignees: List<String>? = null,
    @SerialName("milestone_id") val milestoneId: Long? = null,
)
