/*
 * Defines the serializable shape of one thread message as exchanged in JSON, with multi-word
 * properties mapped to snake_case keys. Only seven fields are required; every other field is
 * nullable and defaults to null, so payloads carrying fewer features still decode.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding throws if id, thread_id, sent_at, sender_email, text, is_mine or type is absent. Any
 * other absent key becomes null. Unless the Json instance enables encodeDefaults, fields still at
 * their default are left out when encoding.
 */
@Serializable
public data class ThreadMessageWire(
    val id: String,
    @SerialName("thread_id") val threadId: String,
    @SerialName("sent_at") val sentAt: Long,
    @SerialName("sender_email") val senderEmail: String,
    @SerialName("sender_name") val senderName: String? = null,
    val text: String,
    @SerialName("is_mine") val isMine: Boolean,
    val type: ThreadMessageType,
    @SerialName("reply_to_message_id") val replyToMessageId: String? = null,
    val refs: List<ThreadMessageRef>? = null,
    val mentions: List<String>? = null,
    val attachments: List<ThreadMessageAttachment>? = null,
    val reactions: List<ThreadMessageReaction>? = null,
    @SerialName("edited_at") val editedAt: Long? = null,
    @SerialName("deleted_at") val deletedAt: Long? = null,
    val partial: Boolean? = null,
    val question: ThreadQuestion? = null,
    @SerialName("question_answer") val questionAnswer: ThreadQuestionAnswer? = null,
    @SerialName("release_request") val releaseRequest: ThreadReleaseRequest? = null,
    @SerialName("release_state") val releaseState: ThreadReleaseState? = null,
    val origin: ThreadMessageWireOrigin? = null,
    val via: String? = null,
    val handoff: ThreadHandoff? = null,
)
