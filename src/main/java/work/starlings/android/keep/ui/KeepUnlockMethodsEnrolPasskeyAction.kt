package work.starlings.android.keep.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import work.starlings.android.keep.KeepPasskeyError
import work.starlings.android.keep.KeepSession

/**
 * Enrols a new passkey for `KeepUnlockMethods`:
 * `keepPasskey(context, session).enrol`, then `session.addPasskey(enrolment)`.
 * The enrolment's PRF secret is wiped afterwards.
 */
suspend fun keepUnlockMethodsEnrolPasskeyAction(
    session: KeepSession,
    context: Context,
    passkeySaved: String,
    error: MutableState<String?>,
    done: MutableState<String?>,
) {
    error.value = null
    done.value = null
    // Without a current user nothing is enrolled, and both messages stay cleared.
    val me = session.me ?: return
    try {
        val enrolment =
            keepPasskey(context, session).enrol(me.email, me.name)
        // Wipe the PRF secret once the passkey has been added, even on failure.
        try {
            session.addPasskey(enrolment)
        } finally {
            enrolment.prf.fill(0)
        }
        // This is reached only when addPasskey succeeded; a failure goes to the catches after the
        // wipe.
        done.value = passkeySaved
    } catch (e: CancellationException) {
        // This must precede the general catch so coroutine cancellation propagates instead of
        // becoming an error message.
        throw e
    } catch (_: KeepPasskeyError.Cancelled) {
        // cancelled by the user: no error is shown
    } catch (e: Exception) {
        error.value = e.message
    }
}
