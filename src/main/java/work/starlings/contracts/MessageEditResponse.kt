/*
 * Serializable message id, text and edit time, with the message_id and edited_at keys mapped to
 * camelCase properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageEditResponse(
    @SerialName("message_id") val messageId: String,
    val text: String,
    @SerialName("edited_at") val editedAt: Long,
)
