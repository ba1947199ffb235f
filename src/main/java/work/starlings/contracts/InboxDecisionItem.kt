package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Inbox item that asks for a decision. `source` defaults to
 * [InboxDecisionItemSource.DECISION] and is always written out.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxDecisionItem(
    val key: String,
    val at: Long,
    @EncodeDefault
    val source: InboxDecisionItemSource = InboxDecisionItemSource.DECISION,
    val ask: DecisionAsk,
) : InboxItem
