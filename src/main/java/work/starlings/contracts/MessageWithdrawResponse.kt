/*
 * JSON result of withdrawing a message: its id and deletion time, under message_id and deleted_at.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageWithdrawResponse(
    @SerialName("message_id")
    val messageId: String,
    @SerialName("deleted_at")
    val deletedAt: Long,
)
