/*
 * Serializable chat reaction record; messageId is read and written under the serialized key
 * message_id.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatReactionPacket(
    val version: Long,
    @SerialName("message_id") val messageId: String,
    val emoji: String,
    val on: Boolean,
)
