/*
 * Holds one serializable record, with multiword properties mapped to snake_case keys through
 * SerialName.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every key; only reason accepts null.
 */
@Serializable
data class KeepCreateReleaseInput(
    val id: String,
    @SerialName("item_id")
    val itemId: String,
    val agent: String,
    val task: String,
    val reason: String?,
    @SerialName("session_public_key")
    val sessionPublicKey: String,
    @SerialName("expires_in_seconds")
    val expiresInSeconds: Int,
    val sealed: KeepSealed,
    @SerialName("wrapped_key")
    val wrappedKey: KeepWrappedKey,
)
