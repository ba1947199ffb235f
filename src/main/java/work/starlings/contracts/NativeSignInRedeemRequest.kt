package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Trades the sign-in callback's code, with the PKCE verifier, for an owner session. */
@Serializable
data class NativeSignInRedeemRequest(
    val code: String,
    val verifier: String,
    val client: NativeClient,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
)
