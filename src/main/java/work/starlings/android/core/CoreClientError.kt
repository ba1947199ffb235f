/*
 * Sealed error type for client failures, so callers can match every case exhaustively in a when
 * expression.
 */
package work.starlings.android.core

import java.io.IOException

sealed class CoreClientError(message: String) : Exception(message) {
    class Api(val status: Int, message: String) : CoreClientError(message)
    class MissingToken : CoreClientError("Connect records in Settings.")
    class Offline(cause: IOException) : CoreClientError("The server could not be reached.") {
        init {
            // Attaches the IOException as the cause, which the fixed message alone does not show.
            initCause(cause)
        }
    }

    class InvalidResponse : CoreClientError("The server returned an invalid response.")
}
