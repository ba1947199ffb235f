/*
 * Holds a meeting's category as serializable data with snake_case JSON keys, plus optional links
 * to a lead, project, event or partner organization.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without a meeting_kind key, since only meetingKind lacks a default.
 */
@Serializable
data class MeetingCategoryResponse(
    @SerialName("meeting_kind") val meetingKind: MeetingKind,
    @SerialName("lead_id") val leadId: String? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("partner_organization_id") val partnerOrganizationId: String? = null,
    @SerialName("subject_title") val subjectTitle: String? = null,
    @SerialName("categorized_by") val categorizedBy: String? = null,
    @SerialName("categorized_at") val categorizedAt: Long? = null,
)
