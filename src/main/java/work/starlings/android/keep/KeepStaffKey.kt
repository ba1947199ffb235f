package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One staff member's key material: the public key, the wrapped private key
 * and the wraps that can unlock it.
 */
@Serializable
data class KeepStaffKey(
    val email: String,
    val name: String,
    val suite: String,
    @SerialName("public_key") val publicKey: String,
    @SerialName("wrapped_private_key") val wrappedPrivateKey: KeepSealed,
    val wrap: KeepWrapParams,
    val wraps: List<KeepKeyWrap>,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
) {
    /** The passkey wrap entry, if any. */
    val passkeyWrap: KeepKeyWrap? get() = wraps.firstOrNull { it.wrap.isPasskey }

    /** The passphrase wrap entry, if any. */
    val passphraseWrap: KeepKeyWrap? get() = wraps.firstOrNull { it.wrap.method == "passphrase" }
}
