/*
 * Serializable caption message pairing one transcript segment with a Long version number.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CaptionMessageWire(
    val version: Long,
    val segment: TranscriptSegment,
)
