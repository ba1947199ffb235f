/*
 * Holds one timed piece of a meeting transcript: which meeting and speaker it belongs to, its
 * language and text, its millisecond span, and whether it is final.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName annotations give the multi-word fields snake_case keys, for example startsAtMs is
 * read and written as starts_at_ms.
 */
@Serializable
data class TranscriptSegment(
    val id: String,
    @SerialName("meeting_id") val meetingId: String,
    @SerialName("speaker_id") val speakerId: String,
    @SerialName("speaker_name") val speakerName: String,
    val language: TranscriptLanguage,
    @SerialName("starts_at_ms") val startsAtMs: Long,
    @SerialName("ends_at_ms") val endsAtMs: Long,
    val text: String,
    @SerialName("is_final") val isFinal: Boolean,
)
