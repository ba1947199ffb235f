package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A source absent from the input decodes as MENTION.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxTalkItem(
    val key: String,
    val at: Long,
    // Written out even at its default: the inbox's union is routed by it.
    @EncodeDefault
    val source: InboxTalkItemSource = InboxTalkItemSource.MENTION,
    val thread: ThreadSummaryWire,
) : InboxItem
