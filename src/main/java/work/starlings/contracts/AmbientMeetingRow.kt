/*
 * Describes one meeting record as JSON, mapping snake_case keys onto Kotlin properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from the input, while id, room_slug, started_at,
 * attendees, meeting_kind and has_transcript have no default, so decoding fails without them;
 * timestamps stay unparsed strings.
 */
@Serializable
data class AmbientMeetingRow(
    val id: String,
    @SerialName("room_slug") val roomSlug: String,
    val title: String? = null,
    @SerialName("started_at") val startedAt: String,
    @SerialName("ended_at") val endedAt: String? = null,
    val attendees: List<MeetingAttendee>,
    @SerialName("summary_line") val summaryLine: String? = null,
    @SerialName("meeting_kind") val meetingKind: MeetingKind,
    @SerialName("lead_id") val leadId: String? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("subject_title") val subjectTitle: String? = null,
    @SerialName("has_transcript") val hasTranscript: Boolean,
    @SerialName("transcript_document_path") val transcriptDocumentPath: String? = null,
)
