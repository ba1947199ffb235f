package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException

import work.starlings.android.ui.Haptic

/** Run an action, then refresh on success and surface any thrown failure, so one
 *  failure message shows no matter the feature. On success the write lands as
 *  `landed`, if it has one. */
internal suspend fun WorkStore.act(write: suspend () -> Unit, landed: Haptic?) {
    try {
        write()
        errorMessage = null
        landed?.let { haptic.fire(it) }
        refreshMine()
    } catch (e: Exception) {
        // Cancellation must propagate so the coroutine stops, rather than showing up as a failure
        // message.
        if (e is CancellationException) throw e
        errorMessage = e.workMessage()
    }
}
