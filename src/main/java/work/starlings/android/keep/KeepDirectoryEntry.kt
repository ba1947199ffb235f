/*
 * Holds a directory entry's email, name, public key and enrollment time for kotlinx.serialization.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepDirectoryEntry(
    val email: String,
    val name: String,
    @SerialName("public_key") val publicKey: String,
    @SerialName("enrolled_at") val enrolledAt: String,
)
