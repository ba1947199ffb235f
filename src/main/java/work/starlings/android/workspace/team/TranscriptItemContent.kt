/*
 * Emits one lazy-list item per transcript row and picks a composable by row kind: a day divider,
 * the unread divider, a folded trail, an event line or a message row. Message rows are enriched on
 * the fly: the sender's roster peer is found by case-insensitive email, the agent flag comes from
 * agentEmails, and the quoted parent is looked up in store.messages by replyToMessageId.
 * openTrails and flashedId are state owned by the caller; only openTrails is written here, when a
 * trail is toggled. Per-row callbacks are wrapped in remember, keyed by handler and row, so a row
 * keeps the same lambda across recompositions while its inputs are unchanged. Optional actions go
 * to MessageRow as null when their handler is absent or the message does not qualify.
 */
package work.starlings.android.workspace.team

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.keep.KeepAccess
import work.starlings.contracts.ThreadMessageWire

/**
 * The transcript's rows: one `when` over [TranscriptRow], each arm a row
 * composable.
 */
internal fun LazyListScope.TranscriptItemContent(
    items: List<TranscriptRow>,
    today: LocalDate?,
    liveTrailIndex: Int?,
    doors: ThreadRefDoors,
    team: TeamStore,
    agentEmails: Set<String>,
    store: ThreadStore,
    openTrails: MutableState<Set<String>>,
    flashedId: MutableState<String?>,
    keep: KeepAccess,
    scope: CoroutineScope,
    quotedPersistentId: String?,
    hideSingleCounts: Boolean,
    onReplyToMessage: ((ThreadMessageWire) -> Unit)?,
    onMarkAsDecision: ((ThreadMessageWire) -> Unit)?,
    onSaveAsQuickNote: (ThreadMessageWire) -> Unit,
    onReleaseApprovalClick: (ThreadMessageWire) -> Unit,
    onEditMessage: (ThreadMessageWire) -> Unit,
    onWithdrawMessage: (ThreadMessageWire) -> Unit,
    jumpToParent: ((String) -> Unit)?,
) {
    // The index is needed only to spot the live trail; when liveTrailIndex is null, no index
    // matches, so every trail gets a folded row.
    itemsIndexed(items) { index, row ->
        when (row) {
            is TranscriptRow.Day -> DayDivider(row.date, today!!)
            // UnreadMark is a singleton, so it is matched by equality rather than by type.
            TranscriptRow.UnreadMark -> UnreadDivider()
            is TranscriptRow.Trail -> {
                // The live trail gets no folded row of its own.
                if (index != liveTrailIndex) {
                    // The first step's id names the trail in openTrails and keys its remembered
                    // toggle; first() throws on an empty list, so a Trail row must hold at least
                    // one step.
                    val trailId = row.steps.first().id
                    // Because expanded reads openTrails.value, the row recomposes whenever another
                    // trail is opened or closed.
                    TrailRow(
                        steps = row.steps,
                        expanded = trailId in openTrails.value,
                        onToggle = remember(trailId) {
                            {
                                // The set is read when the click happens, not when the lambda is
                                // created, so the remembered toggle always sees the current state.
                                // For example, with {a}, toggling a gives {} and toggling b gives
                                // {a, b}.
                                openTrails.value = if (trailId in openTrails.value) {
                                    // Minus and plus build a new set; assigning that new instance
                                    // to the state is what notifies Compose of the change.
                                    openTrails.value - trailId
                                } else {
                                    // Opening a trail adds its id without touching the others, so
                                    // several trails can be expanded at once.
                                    openTrails.value + trailId
                                }
                            }
                        },
                    )
                }
            }
            is TranscriptRow.Event -> EventLine(row.message, doors)
            is TranscriptRow.Message -> MessageRow(
                message = row.message,
                grouped = row.grouped,
                peer = team.roster.peers.firstOrNull { peer ->
                    peer.email.equals(row.message.senderEmail, ignoreCase = true)
                },
                agent = row.message.senderEmail in agentEmails,
                quoted = row.message.id == quotedPersistentId,
                hideProgressCount = hideSingleCounts,
                quotedMessage = row.message.replyToMessageId?.let { replyId ->
                    store.messages.firstOrNull { it.id == replyId }
                },
                flashed = flashedId.value == row.message.id,
                // Only for replies, and only when a jump handler is given.
                onJumpToParent = row.message.replyToMessageId?.let { parentId ->
                    jumpToParent?.let { jump ->
                        remember(jump, parentId) { { jump(parentId) } }
                    }
                },
                // Only for messages that can be replied to.
                onReply = onReplyToMessage?.takeIf { row.message.isReplyable() }?.let { handler ->
                    remember(handler, row) { { handler(row.message) } }
                },
                // Only for non-empty messages that are not events.
                onMarkAsDecision = onMarkAsDecision
                    ?.takeIf { row.message.text.isNotEmpty() && !row.message.isEvent() }
                    ?.let { handler ->
                        remember(handler, row) { { handler(row.message) } }
                    },
                onSaveAsQuickNote = remember(onSaveAsQuickNote, row) { { onSaveAsQuickNote(row.message) } },
                approveRelease = {
                    when (row) {
                        is TranscriptRow.Message -> ReleaseTray(
                            message = row.message,
                            store = store,
                            scope = scope,
                            keep = keep,
                            onResolved = { onReleaseApprovalClick(row.message) },
                        )
                        else -> Unit
                    }
                },
                trailingSlot = { message ->
                    RowPersistence(message.id, store)
                },
                content = {
                    when (row) {
                        is TranscriptRow.Message -> AnswerBody(
                            text = row.message.text,
                            markdown = MarkdownRendererFactory.forMessage(
                                row.message.id,
                                row.message.text,
                            ),
                            renderMarkdown = store.renderMarkdown,
                        )
                        else -> Unit
                    }
                },
                onReaction = remember(scope, store, row) {
                    { emoji: String ->
                        scope.launch { store.react(row.message, emoji) }
                    }
                },
                onEdit = remember(onEditMessage, row) { { onEditMessage(row.message) } },
                onWithdraw = remember(onWithdrawMessage, row) { { onWithdrawMessage(row.message) } },
            )
        }
    }
}
