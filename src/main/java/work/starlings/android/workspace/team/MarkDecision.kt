package work.starlings.android.workspace.team

import java.util.concurrent.CancellationException

import work.starlings.android.ui.toast
import work.starlings.android.ui.ToastTone
import work.starlings.contracts.ThreadMessageWire

/**
 * Mark the message as a decision for [subject]. A success toast shows
 * [recorded]; a failure toasts the error's team message.
 */
suspend fun markDecision(
    store: ThreadStore,
    wire: ThreadMessageWire,
    subject: ThreadTarget.Subject,
    recorded: String,
) {
    try {
        store.markAsDecision(wire, subject)
        // Reached only if markAsDecision returned without throwing.
        toast(recorded)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not caught below and reported as a danger
        // toast.
        throw e
    } catch (e: Exception) {
        toast(e.teamMessage(), ToastTone.DANGER)
    }
}
