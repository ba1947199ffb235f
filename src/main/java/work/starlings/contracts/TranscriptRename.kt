/*
 * Serializable pairing of a speaker id with a new speaker name, read and written under snake_case
 * JSON keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * segmentIds may be left out of the JSON; it then decodes as null.
 */
@Serializable
data class TranscriptRename(
    @SerialName("speaker_id") val speakerId: String,
    @SerialName("speaker_name") val speakerName: String,
    @SerialName("segment_ids") val segmentIds: List<String>? = null,
)
