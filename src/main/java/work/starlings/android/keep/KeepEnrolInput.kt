package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Enrolment payload: the key suite, the public key, the wrapped private key and the parameters of that wrap.
 */
@Serializable
data class KeepEnrolInput(
    val suite: String,
    @SerialName("public_key")
    val publicKey: String,
    @SerialName("wrapped_private_key")
    val wrappedPrivateKey: KeepSealed,
    val wrap: KeepWrapParams,
)
