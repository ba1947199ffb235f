package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * An inbox card, optionally carrying a CRM [task] and a CRM [issue].
 */
@Serializable
public data class InboxCardItem(
    val key: String,
    val at: Long,
    @EncodeDefault val source: InboxCardItemSource = InboxCardItemSource.CARD,
    val stage: InboxCardItemStage,
    val agent: InboxCardItemAgent,
    val subject: InboxSubjectRef,
    val task: CrmTaskWire? = null,
    val issue: CrmIssueWire? = null,
) : InboxItem
