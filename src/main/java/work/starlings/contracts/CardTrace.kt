package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a {@link #refId}-backed card originated; see {@link CardTraceKind}. */
@Serializable
data class CardTrace(
    @SerialName("ref_kind") val refKind: CardTraceKind,
    @SerialName("ref_id") val refId: String,
    @SerialName("thread_id") val threadId: String,
    @SerialName("message_id") val messageId: String,
    val text: String,
    val at: Long,
)
