package work.starlings.android.keep.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import work.starlings.android.keep.KeepMe
import work.starlings.android.keep.KeepPasskeyError
import work.starlings.android.keep.KeepSession

/// Creates a passkey and enrols with what it returns; the PRF bytes are wiped once the enrolment
/// has run, whether it worked or not.
internal suspend fun enrolPasskey(
    context: Context,
    session: KeepSession,
    me: KeepMe,
    error: MutableState<String?>,
    usePasskey: MutableState<Boolean>,
) {
    // Clears any earlier message so a stale error does not stay on screen after a retry.
    error.value = null
    try {
        val enrolment = keepPasskey(context, session).enrol(me.email, me.name)
        try {
            session.enrol(enrolment)
        } finally {
            // Runs even when session.enrol throws.
            enrolment.prf.fill(0.toByte())
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error by the
        // catch-all below.
        throw e
    } catch (_: KeepPasskeyError.Cancelled) {
        // the passkey prompt was cancelled; nothing to report
    } catch (e: KeepPasskeyError.NoPRF) {
        error.value = e.message
        usePasskey.value = false // this device cannot derive a key from a passkey
    } catch (e: Exception) {
        error.value = e.message
    }
}
