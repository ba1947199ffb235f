package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Inbox item carrying a meeting follow-up draft.
 *   - `source`: always written, even when it holds the default value.
 *   - `meeting`: the source meeting. Always non-null.
 *   - `subject`: inbox subject reference.
 *   - `recipients`: recipients of the follow-up.
 *   - `draft`: the follow-up draft.
 *   - `revision`: follow-up revision number.
 *   - `tasks`: task snapshots belonging to the follow-up.
 */
@Serializable
data class InboxFollowUpItem(
    val key: String,
    val at: Long,
    @EncodeDefault val source: InboxFollowUpItemSource = InboxFollowUpItemSource.FOLLOWUP,
    val meeting: InboxFollowUpItemMeeting,
    val subject: InboxSubjectRef,
    val recipients: List<InboxFollowUpItemRecipientsItem>,
    val draft: MeetingFollowUpDraft,
    val revision: Long,
    val tasks: List<InboxFollowUpItemTasksItem>,
    @SerialName("expires_at") val expiresAt: Long,
) : InboxItem
