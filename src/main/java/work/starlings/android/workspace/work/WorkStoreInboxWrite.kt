package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException

import work.starlings.android.ui.Haptic
import work.starlings.contracts.InboxResponse

/** Run an inbox [write], then revert to the snapshot on failure and refresh either
 *  way. */
internal suspend fun WorkStore.inboxWrite(
    write: suspend () -> Unit,
    landed: Haptic,
    before: InboxResponse,
) {
    try {
        write()
        errorMessage = null
        // The write landed; confirm it with the haptic.
        haptic.fire(landed)
    } catch (e: Exception) {
        // Cancellation skips both the revert and the refresh below, so the optimistic inbox stays.
        if (e is CancellationException) throw e
        // Restore the snapshot taken before the write.
        inbox = before
        errorMessage = e.workMessage()
    }
    // Reconcile with the server's truth whether the write landed or not — after a
    // success this replaces the optimistic guess; after a failure it heals it anyway.
    refreshInbox()
}
