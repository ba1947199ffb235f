/*
 * Wraps one caption segment with a version number, serializable through kotlinx.serialization.
 */
package work.starlings.android

import kotlinx.serialization.Serializable

@Serializable
data class CaptionPacket(
    val version: Int,
    val segment: CaptionSegment,
)
