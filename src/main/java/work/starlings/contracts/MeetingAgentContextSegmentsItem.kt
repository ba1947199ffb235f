/*
 * Serializable record of a speaker's text segment with start and end times in milliseconds;
 * SerialName maps the snake_case keys to camelCase properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class MeetingAgentContextSegmentsItem(
    public val id: String,
    public val speaker: String,
    @SerialName("speaker_name")
    public val speakerName: String,
    @SerialName("starts_at_ms")
    public val startsAtMs: Long,
    @SerialName("ends_at_ms")
    public val endsAtMs: Long,
    public val text: String,
)
