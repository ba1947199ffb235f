package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Payloads without a source field decode with SUBMISSION as the default.
 */
@Serializable
public data class InboxSubmissionItem(
    public val key: String,
    public val at: Long,
    public val source: InboxSubmissionItemSource = InboxSubmissionItemSource.SUBMISSION,
    public val submission: InboxFormSubmission,
) : InboxItem
