/*
 * Defines the serializable wire shape of a CRM task exchanged as JSON, with kotlinx.serialization
 * mapping snake_case keys to camelCase properties through @SerialName. Only id, title, status and
 * the responsible party are required.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding a payload that lacks a required field fails; every other field defaults to null, so
 * absent keys decode cleanly. Under the default Json configuration, fields still at their null
 * default are left out when encoding. A null tags list means the key was absent, which differs
 * from an empty list. githubIssueNumber is a Long, so it is read from a JSON number.
 */
@Serializable
public data class CrmTaskWire(
    public val id: String,
    public val title: String,
    public val notes: String? = null,
    public val status: String,
    @SerialName("responsible_party")
    public val responsibleParty: String,
    @SerialName("assignee_id")
    public val assigneeId: String? = null,
    @SerialName("assignee_name")
    public val assigneeName: String? = null,
    @SerialName("assignee_email")
    public val assigneeEmail: String? = null,
    @SerialName("due_date")
    public val dueDate: String? = null,
    public val priority: String? = null,
    public val tags: List<String>? = null,
    @SerialName("project_id")
    public val projectId: String? = null,
    @SerialName("lead_id")
    public val leadId: String? = null,
    @SerialName("event_id")
    public val eventId: String? = null,
    @SerialName("organization_id")
    public val organizationId: String? = null,
    @SerialName("meeting_id")
    public val meetingId: String? = null,
    @SerialName("signals_account_id")
    public val signalsAccountId: String? = null,
    @SerialName("contact_id")
    public val contactId: String? = null,
    @SerialName("updated_at")
    public val updatedAt: String? = null,
    /** GitHub issue linkage; null when the task has none. */
    @SerialName("github_owner")
    public val githubOwner: String? = null,
    @SerialName("github_repo")
    public val githubRepo: String? = null,
    @SerialName("github_issue_number")
    public val githubIssueNumber: Long? = null,
    /** Kind of the assignee; null when absent from the payload. */
    @SerialName("assignee_kind")
    public val assigneeKind: CrmTaskWireAssigneeKind? = null,
    /** Goal this task rolls up to; null when unassigned. */
    @SerialName("goal_id")
    public val goalId: String? = null,
)
