package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Category assignment for one meeting.
 */
@Serializable
data class MeetingCategoryUpdate(
    @SerialName("meeting_kind") val meetingKind: MeetingKind,
    @SerialName("lead_id") val leadId: Patch<String> = Patch.Omit,
    @SerialName("project_id") val projectId: Patch<String> = Patch.Omit,
    @SerialName("event_id") val eventId: Patch<String> = Patch.Omit,
    @SerialName("partner_organization_id") val partnerOrganizationId: Patch<String> = Patch.Omit,
    @SerialName("subject_title") val subjectTitle: Patch<String> = Patch.Omit,
)
