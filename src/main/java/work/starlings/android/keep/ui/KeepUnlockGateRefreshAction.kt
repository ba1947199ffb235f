/*
 * Suspends on the session's refresh; any exception passes to the caller unhandled.
 */
package work.starlings.android.keep.ui

import work.starlings.android.keep.KeepSession

/** Runs `session.refresh()` for `KeepUnlockGate`. */
suspend fun keepUnlockGateRefreshAction(session: KeepSession) {
    session.refresh()
}
