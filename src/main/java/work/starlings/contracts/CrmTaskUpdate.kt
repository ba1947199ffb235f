/*
 * Defines a serializable partial update for a CRM task, with SerialName giving most properties a
 * snake_case wire key.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any subset of fields can be decoded. The plain nullable fields
 * default to null, while the Patch-typed fields default to Patch.Omit, so the two groups mark an
 * untouched field differently.
 */
@Serializable
data class CrmTaskUpdate(
    val title: String? = null,
    val notes: Patch<String> = Patch.Omit,
    val status: CrmTaskStatusValue? = null,
    @SerialName("responsible_party") val responsibleParty: CrmResponsiblePartyValue? = null,
    @SerialName("assigned_to") val assignedTo: Patch<String> = Patch.Omit,
    @SerialName("due_date") val dueDate: Patch<String> = Patch.Omit,
    @SerialName("project_id") val projectId: Patch<String> = Patch.Omit,
    @SerialName("lead_id") val leadId: Patch<String> = Patch.Omit,
    @SerialName("event_id") val eventId: Patch<String> = Patch.Omit,
    @SerialName("organization_id") val organizationId: Patch<String> = Patch.Omit,
    @SerialName("meeting_id") val meetingId: Patch<String> = Patch.Omit,
    @SerialName("moved_from") val movedFrom: CrmTaskSubjectRefWire? = null,
    @SerialName("goal_id") val goalId: Patch<String> = Patch.Omit,
)
