package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A wrapped keep key: the ephemeral public key, IV and ciphertext of the wrapping.
 */
@Serializable
data class KeepWrappedKey(
    @SerialName("ephemeral_public_key") val ephemeralPublicKey: String,
    val iv: String,
    val ciphertext: String,
)
