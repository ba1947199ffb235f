package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parameters describing how a keep key is wrapped: either with a passkey PRF
 * ([credentialId] + [hkdfSalt]) or with a passphrase ([pbkdf2Salt] + [pbkdf2Iterations]).
 */
@Serializable
data class KeepWrapParams(
    val method: String,
    @SerialName("credential_id") val credentialId: String? = null,
    @SerialName("hkdf_salt") val hkdfSalt: String? = null,
    @SerialName("pbkdf2_salt") val pbkdf2Salt: String? = null,
    @SerialName("pbkdf2_iterations") val pbkdf2Iterations: Int? = null,
) {
    /** True when the key is wrapped with a passkey PRF rather than a passphrase. */
    val isPasskey: Boolean get() = method == PRF

    companion object {
        /**
         * Written to the serialized method field; isPasskey compares against it exactly, so any
         * other string, unknown ones included, reads as not a passkey.
         */
        const val PRF = "prf"
        const val PASSPHRASE = "passphrase"

        /**
         * Leaves both pbkdf2 fields null; only the chosen method's fields are set.
         */
        fun prf(credentialId: String, hkdfSalt: String) = KeepWrapParams(
            method = PRF,
            credentialId = credentialId,
            hkdfSalt = hkdfSalt,
        )

        fun passphrase(salt: String, iterations: Int) = KeepWrapParams(
            method = PASSPHRASE,
            pbkdf2Salt = salt,
            pbkdf2Iterations = iterations,
        )
    }
}
