package work.starlings.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A content moderation action.
 */
@Serializable
internal data class ModerationPacket(
    val version: Int,
    val type: String,
    @SerialName("") val by: String,
)
