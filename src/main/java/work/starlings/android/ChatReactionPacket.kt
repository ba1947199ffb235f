/*
 * Serializable reaction payload that sets one emoji on or off for the message named by message_id.
 */
package work.starlings.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ChatReactionPacket(
    val version: Int,
    @SerialName("message_id") val messageId: String,
    val emoji: String,
    val on: Boolean,
)
