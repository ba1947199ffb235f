/*
 * Models one imported Granola record for kotlinx serialization, mapping snake_case JSON keys to
 * the properties through SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only interaction_id, meeting_kind and has_transcript lack defaults, so decoding fails when any
 * of them is missing; the other keys may be absent and then decode as null.
 */
@Serializable
data class GranolaImportedRecord(
    @SerialName("interaction_id")
    val interactionId: String,
    @SerialName("meeting_kind")
    val meetingKind: MeetingKind,
    @SerialName("lead_id")
    val leadId: String? = null,
    @SerialName("project_id")
    val projectId: String? = null,
    @SerialName("partner_organization_id")
    val partnerOrganizationId: String? = null,
    @SerialName("subject_title")
    val subjectTitle: String? = null,
    @SerialName("has_transcript")
    val hasTranscript: Boolean,
    val suggestion: GranolaFilingSuggestion? = null,
)
