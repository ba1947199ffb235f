package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Redeems the code a native sign-in handed to the callback, proving the PKCE verifier behind it.
 */
@Serializable
data class NativeSignInRedeemRequest(
    val code: String,
    @SerialName("code_verifier") val verifier: String,
    val client: NativeClient,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
)
