package work.starlings.android.keep

/**
 * Sealed, so callers can match every case exhaustively when choosing what to show the user.
 */
sealed class KeepPasskeyError(message: String) : Exception(message) {

    /** The OS or Play services is too old for Credential Manager PRF (needs API 34 / recent Play services). */
    class Unsupported : KeepPasskeyError("Passkeys with PRF need iOS 18 or macOS 15.")

    /** The user dismissed the system passkey sheet. */
    class Cancelled : KeepPasskeyError("Cancelled.")

    /** The ceremony failed for a reason the subsystem reported. */
    class Failed(message: String) : KeepPasskeyError(message)

    /** The passkey gave no PRF secret. */
    class NoPRF : KeepPasskeyError("This passkey does not support PRF. Use a passphrase instead.")
}
