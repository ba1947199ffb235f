package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadMessageType
import work.starlings.contracts.ThreadMessageWire

/** Whether a thread message is a valid reply target. Only `text` messages that are NOT withdrawn and NOT partial may be
 *  replied to. */
fun ThreadMessageWire.isReplyable(): Boolean =
    type == ThreadMessageType.TEXT && !isWithdrawn() && !isPartial()
