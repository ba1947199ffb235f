package work.starlings.android

import kotlinx.serialization.Serializable

/**
 * The reaction packet: a single emoji, nothing else, with a version like every other wire object.
 */
@Serializable
internal data class ReactionPacket(val version: Int, val emoji: String)
