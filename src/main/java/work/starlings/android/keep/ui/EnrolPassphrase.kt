/*
 * Checks the passphrase against the minimum length first, then against the confirmation, so a
 * short passphrase reports tooShort even when the confirmation also differs; enrolment runs only
 * when both checks pass.
 */
package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import work.starlings.android.keep.KeepSession

/// Enrols with a passphrase, checked against the minimum length and the confirmation first.
internal suspend fun enrolPassphrase(
    minimum: Int,
    tooShort: String,
    differ: String,
    session: KeepSession,
    error: MutableState<String?>,
    passphrase: MutableState<String>,
    confirm: MutableState<String>,
) {
    error.value = null
    if (passphrase.value.length < minimum) {
        error.value = tooShort
        return
    }
    if (passphrase.value != confirm.value) {
        error.value = differ
        return
    }
    try {
        session.enrol(passphrase.value)
        // Both fields are cleared only after enrol returns normally; on failure they keep their
        // text so the user can retry.
        passphrase.value = ""
        confirm.value = ""
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of showing up as an error message.
        throw e
    } catch (e: Exception) {
        error.value = e.message
    }
}
