/*
 * Serializable meeting artifact response transcript, holding a required list of TranscriptSegment
 * entries.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class McpMeetingArtifactResponseTranscript(
    val segments: List<TranscriptSegment>,
)
