package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the CRM **My Tasks** list. Fields other than `id`, `title`,
 * `status` and `responsible_party` are optional and default to null when
 * absent from the payload.
 */
@Serializable
data class CrmMyTaskWire(
    val id: String,
    val title: String,
    val notes: String? = null,
    // CRM task lifecycle status.
    val status: String,
    @SerialName("responsible_party") val responsibleParty: String,
    @SerialName("due_date") val dueDate: String? = null,
    val priority: String? = null,
    // Parent links; absent if none.
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("lead_id") val leadId: String? = null,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("meeting_id") val meetingId: String? = null,
    @SerialName("signals_account_id") val signalsAccountId: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    // Title of the linked subject; null when there is no subject link.
    @SerialName("subject_title") val subjectTitle: String? = null,
    // GitHub issue identity.
    @SerialName("github_owner") val githubOwner: String? = null,
    @SerialName("github_repo") val githubRepo: String? = null,
    @SerialName("github_issue_number") val githubIssueNumber: Long? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
