/*
 * Groups the Keep client's failures in one sealed hierarchy so a `when` over them can be
 * exhaustive; most cases carry fixed messages, while StaleRotation and Api take theirs from the
 * caller.
 */
package work.starlings.android.keep

import java.io.IOException

sealed class KeepClientError(message: String) : Exception(message) {
    class MissingToken : KeepClientError("Connect Keep first.")
    class Unauthorized : KeepClientError("Keep no longer accepts this device's token. Reconnect in Settings.")
    class InvalidResponse : KeepClientError("Keep returned an invalid response.")
    class StaleRotation(message: String) : KeepClientError(message)
    /** A non-success response, with its HTTP `status` and the server's error `code` if any. */
    class Api(val status: Int, val code: String?, message: String) : KeepClientError(message)
    class Offline(cause: IOException) : KeepClientError("Keep could not be reached.") {
        init {
            // Attaches the IOException as the cause, so its details stay in stack traces behind
            // the fixed message.
            initCause(cause)
        }
    }
}
