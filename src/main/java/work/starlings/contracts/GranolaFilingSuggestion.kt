package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Suggested filing target for a meeting.
 */
@Serializable
data class GranolaFilingSuggestion(
    @SerialName("meeting_kind") val meetingKind: MeetingKind,
    val probability: Double,
    @SerialName("lead_id") val leadId: String? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("partner_organization_id") val partnerOrganizationId: String? = null,
    @SerialName("subject_title") val subjectTitle: String? = null,
    @SerialName("subject_probability") val subjectProbability: Double? = null,
    @SerialName("organization_id") val organizationId: String? = null,
)
