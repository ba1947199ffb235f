/*
 * Hands the session, context and shared error state straight to keepUnlockPasskey, with no checks
 * or handling of its own, so anything it throws reaches the caller unchanged.
 */
package work.starlings.android.keep.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import work.starlings.android.keep.KeepSession

/// Unlocks the keep with the passkey.
internal suspend fun unlockPasskeyGate(
    session: KeepSession,
    context: Context,
    error: MutableState<String?>,
) {
    keepUnlockPasskey(session, context, error)
}
