package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A task or milestone with a due date, as the calendar's work layer shows it, with the subject it
 * belongs to (project, lead, event or organization). dueAt is a day or an ISO date-time.
 */
@Serializable
data class CrmWorkItem(
    val id: String,
    val kind: CrmWorkItemKind,
    val title: String,
    val status: String,
    @SerialName("due_at") val dueAt: String? = null,
    val notes: String? = null,
    @SerialName("assignee_name") val assigneeName: String? = null,
    val mine: Boolean? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("project_title") val projectTitle: String? = null,
    @SerialName("lead_id") val leadId: String? = null,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("event_title") val eventTitle: String? = null,
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("organization_title") val organizationTitle: String? = null,
)
