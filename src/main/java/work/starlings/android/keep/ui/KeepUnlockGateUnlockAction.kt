package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState
import work.starlings.android.keep.KeepSession

/** Runs `KeepUnlockGate`'s passphrase unlock. */
suspend fun keepUnlockGateUnlockAction(
    session: KeepSession,
    wrong: String,
    passphrase: MutableState<String>,
    error: MutableState<String?>,
) {
    // All state handling happens in keepUnlockWithPassphrase; the passphrase and error states pass
    // through unchanged.
    keepUnlockWithPassphrase(session, wrong, passphrase, error)
}
