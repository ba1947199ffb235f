/*
 * Serializable inbox item pairing a key and Long time with an AttentionRequest.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
public data class InboxQuestionItem(
    val key: String,
    val at: Long,
    @EncodeDefault
    val source: InboxQuestionItemSource = InboxQuestionItemSource.QUESTION,
    val request: AttentionRequest,
) : InboxItem
