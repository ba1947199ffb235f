/*
 * A serializable inbox item that records an interest submission under a key and an at value.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * OptIn is needed because EncodeDefault on source is an experimental serialization API; input that
 * has no source field decodes as INTEREST.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxInterestItem(
    val key: String,
    val at: Long,
    // Written out even when it holds the default value.
    @EncodeDefault
    val source: InboxInterestItemSource = InboxInterestItemSource.INTEREST,
    val submission: InboxInterestSubmission,
) : InboxItem
