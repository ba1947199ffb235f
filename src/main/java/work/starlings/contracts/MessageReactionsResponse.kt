/*
 * Pairs a message identifier, keyed message_id in JSON, with the list of its reactions.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageReactionsResponse(
    @SerialName("message_id")
    val messageId: String,
    val reactions: List<ThreadMessageReaction>,
)
