/*
 * Declares the serializable request body for creating a CRM task, in which title is the only
 * required field and every other field has a default.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps each camelCase property to a snake_case JSON key; the Patch fields default to
 * Patch.Omit, while status, responsibleParty, source and meetingId are plain nullables that
 * default to null.
 */
@Serializable
data class CrmTaskCreate(
    val title: String,
    val notes: Patch<String> = Patch.Omit,
    val status: CrmTaskStatusValue? = null,
    @SerialName("responsible_party") val responsibleParty: CrmResponsiblePartyValue? = null,
    @SerialName("assigned_to") val assignedTo: Patch<String> = Patch.Omit,
    @SerialName("due_date") val dueDate: Patch<String> = Patch.Omit,
    @SerialName("project_id") val projectId: Patch<String> = Patch.Omit,
    @SerialName("lead_id") val leadId: Patch<String> = Patch.Omit,
    @SerialName("event_id") val eventId: Patch<String> = Patch.Omit,
    @SerialName("organization_id") val organizationId: Patch<String> = Patch.Omit,
    @SerialName("signals_account_id") val signalsAccountId: Patch<String> = Patch.Omit,
    val source: CrmTaskCreateSource? = null,
    @SerialName("meeting_id") val meetingId: String? = null,
    @SerialName("goal_id") val goalId: Patch<String> = Patch.Omit,
)
