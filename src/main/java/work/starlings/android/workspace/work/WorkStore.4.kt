package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.OwnerAccount
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Haptic
import work.starlings.android.widgets.WidgetRefresh
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.DecisionAskOption
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxSalesItem
import work.starlings.contracts.InboxTaskItem

class WorkStore internal constructor(
    private val account: OwnerAccount,
    private val scope: CoroutineScope,
) {
    suspend fun refreshMine() {
        try {
            val mine = client.call(WorkRoutes.mine)
            applyMine(mine.tasks, mine.issues, mine.githubLogin)
            // The error is cleared only after applyMine succeeds.
            setRefreshFailure(null)
            // Keep the home-screen widget in step with the tasks the app just loaded.
            WidgetRefresh.now(account.appContext)
        } catch (e: Exception) {
            // Cancellation is rethrown so it stops the caller instead of being shown as a refresh
            // failure; the finally block still runs first.
            if (e is CancellationException) throw e
            setRefreshFailure(e.workMessage())
        } finally {
            // Mine counts as answered whether the fetch succeeded, failed or was cancelled.
            setMineAnswered(true)
        }
        // Recently closed work still refreshes when the mine fetch fails, because the catch above
        // swallows that failure.
        refreshRecentlyClosed()
        // The unowned pool's failure is recorded separately from the caller's own work.
        try {
            val unowned = client.call(WorkRoutes.unowned)
            setUnownedTasks(unowned.tasks)
            setUnownedIssues(unowned.issues)
            // A missing subject list is stored as empty rather than null.
            setUnownedIssueSubjects(unowned.issueSubjects.orEmpty())
            setUnownedError(null)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setUnownedError(e.workMessage())
        }
    }

    suspend fun refreshInbox() {
        try {
            // The inbox is replaced only on success, so a failed fetch keeps the last list.
            inbox = client.call(WorkRoutes.inbox)
            setInboxError(null)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setInboxError(e.workMessage())
        }
    }

    /**
     * Apply an inbox action optimistically: drop the row now and run [write] in the
     * background, restoring the previous inbox if the write fails.
     */
    private fun inboxWrite(
        dropping: String?,
        landed: Haptic,
        write: suspend () -> Unit,
    ) {
        // The snapshot is taken before the row is dropped, so a failed write restores the row
        // along with the rest of the inbox.
        val previous = inbox
        // A null key drops nothing, and a null inbox stays null.
        dropping?.let { key -> inbox = inbox?.let { WorkInbox.removing(it, key) } }

        scope.launch {
            try {
                write()
                // Play the requested haptic once the server has accepted the write.
                Haptic.play(landed)
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine stop without restoring the snapshot
                // or playing the failure haptic.
                if (e is CancellationException) throw e
                inbox = previous
                setInboxError(e.workMessage())
                Haptic.play(Haptic.DESTRUCTIVE)
                // Returning here skips the reconciling refresh, so the restored inbox and its
                // error stay in place.
                return@launch
            }
            // Reconcile with the server only after the write has landed.
            runCatching { refreshInbox() }
                .onFailure { if (it is CancellationException) throw it }
        }
    }

    /**
     * Accept or reject a proposed task, clearing it from the inbox now.
     *
     * The write carries [TaskWrites.proposalDecision] for `accepted`.
     */
    fun decideProposal(
        item: InboxTaskItem,
        accepted: Boolean,
    ) {
        inboxWrite(
            dropping = item.key,
            landed = if (accepted) Haptic.SUCCESS else Haptic.DESTRUCTIVE,
        ) {
            // This is the only call here that can trigger a rollback, because refreshMine records
            // its own failures instead of throwing them.
            client.call(WorkRoutes.updateTask(item.task.id, TaskWrites.proposalDecision(accepted)))
            // Refresh the mine lists so they pick up the decided task.
            refreshMine()
        }
    }

    /** Answer a decision ask with [option] and an optional [note], clearing it from the inbox now. */
    fun answerDecision(
        item: InboxDecisionItem,
        option: DecisionAskOption,
        note: String?,
    ) {
        inboxWrite(dropping = item.key, landed = Haptic.SUCCESS) {
            client.call(WorkExtraRoutes.answerDecision(item.ask.id, option.key, note))
        }
    }

    /**
     * Accept or decline a calendar invitation, optimistic like every other answer here.
     */
    fun respond(
        item: InboxInvitationItem,
        reply: CalendarEventReply,
    ) {
        // Declining plays the destructive haptic; any other reply plays success.
        inboxWrite(
            dropping = item.key,
            landed = if (reply == CalendarEventReply.DECLINED) Haptic.DESTRUCTIVE else Haptic.SUCCESS,
        ) {
            client.call(CalendarRoutes.respondToEvent(item.invitation.instanceId, reply))
        }
    }

    /**
     * Add a forwarded event to the calendar, optimistic like every other answer here.
     */
    fun addForwarded(item: InboxForwardedItem) {
        inboxWrite(dropping = item.key, landed = Haptic.SUCCESS) {
            client.call(CalendarRoutes.addPending(item.event.id))
        }
    }

    /**
     * Discard a forwarded event, clearing it from the inbox now.
     */
    fun discardForwarded(item: InboxForwardedItem) {
        inboxWrite(dropping = item.key, landed = Haptic.DESTRUCTIVE) {
            client.call(CalendarRoutes.discardPending(item.event.id))
        }
    }

    /**
     * Dismiss the inbox item with [key], clearing it from the inbox now.
     */
    fun dismiss(key: String) {
        inboxWrite(dropping = key, landed = Haptic.DESTRUCTIVE) {
            // The inbox key itself is sent as the item's identifier.
            client.call(WorkExtraRoutes.setInboxItemDismissed(key, true))
        }
    }

    /**
     * Dismiss one sales item, clearing it from the inbox now.
     */
    fun dismissTouch(item: InboxSalesItem) {
        inboxWrite(dropping = item.key, landed = Haptic.DESTRUCTIVE) {
            client.call(WorkExtraRoutes.setSalesInboxDismissed(item.touch.id, true))
        }
    }
}
