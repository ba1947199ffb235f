/*
 * Holds one caption segment, whose snake_case JSON keys map onto camelCase properties through
 * SerialName annotations.
 */
package work.starlings.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaptionSegment(
    val id: String,
    @SerialName("speaker_name") val speakerName: String,
    val text: String,
    @SerialName("is_final") val isFinal: Boolean,
    @SerialName("starts_at_ms") val startsAtMs: Long,
)
