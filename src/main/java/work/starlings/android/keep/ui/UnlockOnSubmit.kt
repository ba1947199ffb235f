package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState

import work.starlings.android.keep.KeepSession

/// Unlocks with the passphrase once it has been submitted at least once.
internal suspend fun unlockOnSubmit(
    submit: MutableState<Int>,
    session: KeepSession,
    wrong: String,
    passphrase: MutableState<String>,
    error: MutableState<String?>,
) {
    // A count of zero means nothing has been submitted yet, so nothing runs.
    if (submit.value > 0) {
        keepUnlockWithPassphrase(session, wrong, passphrase, error)
    }
}
