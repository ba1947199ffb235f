/*
 * Asks the session to refresh itself; with no try here, any exception, including cancellation,
 * reaches the caller.
 */
package work.starlings.android.keep.ui

import work.starlings.android.keep.KeepSession

internal suspend fun refreshSession(session: KeepSession) {
    session.refresh()
}
