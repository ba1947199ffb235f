package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Payloads without a source field decode with SUBMISSION as the default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class InboxSubmissionItem(
    public val key: String,
    public val at: Long,
    // Written out even at its default: the inbox's union is routed by it.
    @EncodeDefault
    public val source: InboxSubmissionItemSource = InboxSubmissionItemSource.SUBMISSION,
    public val submission: InboxFormSubmission,
) : InboxItem
