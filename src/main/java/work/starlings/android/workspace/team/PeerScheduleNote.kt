package work.starlings.android.workspace.team

import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.ControlErrorCodeValue

/**
 * The client's reading of failed peer-schedule and calendar reads.
 */
object PeerScheduleNote {
    /**
     * Maps a peer-availability error code; any code other than `"not_shared"` or
     * `"notFound"` reads as [Unreadable.UNAVAILABLE].
     */
    fun unreadable(error: String): Unreadable = when (error) {
        "not_shared", "notFound" -> Unreadable.NOT_SHARED
        else -> Unreadable.UNAVAILABLE
    }

    /**
     * Reduces a failed calendar call to one of the [Failure] states.
     */
    fun classify(error: Throwable): Failure = when {
        // Both session errors read as the user's own sign-in lapsing, the same state an
        // OWNER_AUTH_REQUIRED server code maps to.
        error is StarlingsApiError.SignedOut || error is StarlingsApiError.SessionRefused ->
            Failure.SIGN_IN_EXPIRED
        // Service errors with any server code not matched below fall to FAILED, as does every
        // other throwable.
        error is StarlingsApiError.Service -> when (error.serverCode) {
            ControlErrorCodeValue.OWNER_AUTH_REQUIRED -> Failure.SIGN_IN_EXPIRED
            // Calendar token expiry stays distinct from SIGN_IN_EXPIRED, so the two expiries are
            // never confused.
            ControlErrorCodeValue.CALENDAR_EXPIRED -> Failure.GOOGLE_EXPIRED
            ControlErrorCodeValue.CALENDAR_NOT_CONNECTED -> Failure.NOT_CONNECTED
            else -> Failure.FAILED
        }
        else -> Failure.FAILED
    }

    /** Why a calendar read failed. */
    enum class Failure { NOT_CONNECTED, GOOGLE_EXPIRED, SIGN_IN_EXPIRED, FAILED }

    /** Why a colleague's day could not be read. */
    enum class Unreadable {
        /**
         * Both "not_shared" and "notFound" land here, so a missing colleague reads the same as an
         * unshared day.
         */
        NOT_SHARED,

        /**
         * Catch-all for every other code, including unrecognised ones.
         */
        UNAVAILABLE,
    }
}
