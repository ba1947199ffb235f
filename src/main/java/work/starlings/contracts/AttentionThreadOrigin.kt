package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Thread question attention origin.
 *
 * Serialized with origin type `thread_question`.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class AttentionThreadOrigin(
    // Always written, even when it holds the default.
    @EncodeDefault val type: AttentionThreadOriginType =
        AttentionThreadOriginType.THREAD_QUESTION,
    @SerialName("thread_id") val threadId: String,
    @SerialName("message_id") val messageId: String,
) : AttentionOrigin
