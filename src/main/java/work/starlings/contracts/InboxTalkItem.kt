package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A source absent from the input decodes as MENTION.
 */
@Serializable
data class InboxTalkItem(
    val key: String,
    val at: Long,
    val source: InboxTalkItemSource = InboxTalkItemSource.MENTION,
    val thread: ThreadSummaryWire,
) : InboxItem
