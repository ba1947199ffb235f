package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Inbox item carrying an invitation to a calendar event.
 *
 *  - `event` is the full [CalendarEventWire] the invitation refers to.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxInvitationItem(
    val key: String,
    val at: Long,
    @EncodeDefault
    val source: InboxInvitationItemSource = InboxInvitationItemSource.INVITATION,
    val event: CalendarEventWire,
) : InboxItem
