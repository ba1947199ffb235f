package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The staff private key sealed under one unlock method, with how it was wrapped. */
@Serializable
data class KeepKeyWrap(
    @SerialName("wrapped_private_key") val wrappedPrivateKey: KeepSealed,
    val wrap: KeepWrapParams,
)
