package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The recovery public key, its suite and its key-holders.
@Serializable
data class KeepSetRecoveryInput(
    val suite: String,
    @SerialName("public_key") val publicKey: String,
    val holders: List<String>,
)
