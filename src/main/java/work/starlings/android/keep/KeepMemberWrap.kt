/*
 * Serializable pairing of an email with its wrapped key, read from wrapped_key.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepMemberWrap(
    val email: String,
    @SerialName("wrapped_key") val wrappedKey: KeepWrappedKey,
)
