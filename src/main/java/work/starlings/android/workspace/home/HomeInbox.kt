package work.starlings.android.workspace.home

import work.starlings.android.HomeLayout
import work.starlings.android.workspace.work.WorkInbox
import work.starlings.contracts.InboxBookingItem
import work.starlings.contracts.InboxCardItem
import work.starlings.contracts.InboxCommentItem
import work.starlings.contracts.InboxCommercialItem
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInterestItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxQuestionItem
import work.starlings.contracts.InboxSalesItem
import work.starlings.contracts.InboxSubmissionItem
import work.starlings.contracts.InboxTalkItem
import work.starlings.contracts.InboxTaskItem
import work.starlings.contracts.ThreadSummaryWire

/**
 * "Needs me" for the Home inbox card. The card shows a short preview of the
 * inbox, ordered by the shared `HomeLayout.orderInbox` rule (pinned flag and
 * time). The row cap comes from the saved Home layout's "messages" definition.
 */
object HomeInbox {

    /**
     * The items from the shared Work inbox that belong on the home card: only
     * those in the answer group, and only of the listed item types.
     */
    fun forHomeCard(items: List<InboxItem>): List<InboxItem> {
        return items.filter { item ->
            when (WorkInbox.group(item)) {
                // Items outside the answer group never reach the card, even if their type is
                // listed below.
                WorkInbox.Group.ANSWER -> when (item) {
                    is InboxTalkItem,
                    is InboxTaskItem,
                    is InboxCardItem,
                    is InboxFollowUpItem,
                    is InboxSalesItem,
                    is InboxCommentItem,
                    is InboxBookingItem,
                    is InboxInvitationItem,
                    is InboxForwardedItem,
                    is InboxInterestItem,
                    is InboxSubmissionItem,
                    is InboxCommercialItem,
                    is InboxDecisionItem,
                    is InboxQuestionItem,
                    -> true
                    else -> false
                }
                else -> false
            }
        }
    }

    /**
     * Thread and item rows share this shape so one ordering rule can sort both.
     */
    sealed interface Row {
        val key: String
        /**
         * Item times are Long and thread times are converted, so both kinds compare on one Double
         * scale. Longs above 2^53 lose precision, so 2^53 + 1 becomes 2^53.
         */
        val at: Double
        /** Passed to the ordering rule as the row's pinned flag. */
        val pinned: Boolean

        /**
         * Equality follows the wrapped item, so two rows holding equal items are equal.
         */
        data class Item(val item: InboxItem) : Row {
            override val key: String get() = HomeInbox.key(item)
            // Read through the per-type accessor; unknown items give 0.
            override val at: Double get() = HomeInbox.at(item).toDouble()
            // Invitations and decisions are pinned.
            override val pinned: Boolean
                get() = item is InboxInvitationItem || item is InboxDecisionItem
        }
        data class Thread(val thread: ThreadSummaryWire) : Row {
            override val key: String get() = "thread:${thread.id}"
            /**
             * A thread with no last message sorts as time 0, like an item with no time.
             */
            override val at: Double get() = thread.lastMessageAt?.toDouble() ?: 0.0
            override val pinned: Boolean get() = false
        }
    }

    /**
     * The card's rows: Talk items become thread rows, every other item an
     * item row, ordered by the shared rule.
     */
    fun rows(items: List<InboxItem>): List<Row> {
        // The filter runs first, so only answer-group items of the listed types become rows.
        val all = forHomeCard(items).map { item ->
            when (item) {
                is InboxTalkItem -> Row.Thread(item.thread)
                else -> Row.Item(item)
            }
        }
        // No cap is applied here; the whole ordered list is returned.
        return HomeLayout.orderInbox(all, { it.pinned }, { it.at })
    }

    /** The saved row count — the preview's row cap. */
    val cap: Int
        get() = HomeLayout.definition("messages").rows ?: 3

    /**
     * Talk items are not listed because rows() turns them into thread rows keyed "thread:<id>".
     * Any other unlisted type falls back to its hash code, which two equal items share.
     */
    fun key(item: InboxItem): String = when (item) {
        is InboxTaskItem -> item.key
        is InboxCardItem -> item.key
        is InboxFollowUpItem -> item.key
        is InboxSalesItem -> item.key
        is InboxCommentItem -> item.key
        is InboxBookingItem -> item.key
        is InboxInvitationItem -> item.key
        is InboxForwardedItem -> item.key
        is InboxInterestItem -> item.key
        is InboxSubmissionItem -> item.key
        is InboxCommercialItem -> item.key
        is InboxDecisionItem -> item.key
        is InboxQuestionItem -> item.key
        // Other items are keyed by their hash code.
        else -> item.hashCode().toString()
    }

    /**
     * Talk items are not listed either; a thread row takes its time from the thread summary
     * instead.
     */
    fun at(item: InboxItem): Long = when (item) {
        is InboxTaskItem -> item.at
        is InboxCardItem -> item.at
        is InboxFollowUpItem -> item.at
        is InboxSalesItem -> item.at
        is InboxCommentItem -> item.at
        is InboxBookingItem -> item.at
        is InboxInvitationItem -> item.at
        is InboxForwardedItem -> item.at
        is InboxInterestItem -> item.at
        is InboxSubmissionItem -> item.at
        is InboxCommercialItem -> item.at
        is InboxDecisionItem -> item.at
        is InboxQuestionItem -> item.at
        // Other items have no time and count as 0.
        else -> 0L
    }

    /**
     * Whether the item's row uses the square mark; every other item gets the
     * default mark.
     */
    fun squareMark(item: InboxItem): Boolean = when (item) {
        is InboxTaskItem,
        is InboxCardItem,
        is InboxFollowUpItem,
        is InboxCommentItem,
        is InboxDecisionItem,
        is InboxQuestionItem,
        is InboxCommercialItem,
        -> true
        is InboxBookingItem,
        is InboxInvitationItem,
        is InboxForwardedItem,
        is InboxInterestItem,
        is InboxSubmissionItem,
        is InboxSalesItem,
        -> false
        else -> false
    }
}
