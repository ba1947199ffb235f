package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState

/** Bumps `KeepProjectVault`'s `attempt` counter by one. */
fun keepProjectVaultAttemptAction(attempt: MutableState<Int>) {
    // Each call yields a different value, so readers of attempt always see a change.
    attempt.value += 1
}
