/*
 * Serializable request body holding optional text, refs, mentions, attachments, a reply target and
 * a handoff.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so any may be absent when decoded; the reply target defaults to
 * Patch.Omit rather than null.
 */
@Serializable
data class ThreadSendRequest(
    val text: String? = null,
    val refs: List<ThreadSendRef>? = null,
    val mentions: List<String>? = null,
    val attachments: List<String>? = null,
    @SerialName("reply_to_message_id") val replyToMessageId: Patch<String> = Patch.Omit,
    val handoff: ThreadHandoff? = null,
)
