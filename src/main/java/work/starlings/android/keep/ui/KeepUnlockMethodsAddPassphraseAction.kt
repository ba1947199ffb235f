/*
 * Saves the passphrase through the session; on success both fields are cleared and done gets the
 * saved message, otherwise error gets the exception message.
 */
package work.starlings.android.keep.ui

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import work.starlings.android.keep.KeepSession

/** Adds a passphrase for `KeepUnlockMethods` via `session.addPassphrase`. */
suspend fun keepUnlockMethodsAddPassphraseAction(
    session: KeepSession,
    saved: String,
    error: MutableState<String?>,
    done: MutableState<String?>,
    passphrase: MutableState<String>,
    confirm: MutableState<String>,
) {
    // Reset first so a result from an earlier attempt never lingers.
    error.value = null
    done.value = null
    try {
        session.addPassphrase(passphrase.value)
        passphrase.value = ""
        confirm.value = ""
        done.value = saved
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    }
}
