/*
 * Describes a vault member serialized by kotlinx.serialization, with snake_case JSON keys for
 * grantedBy and createdAt.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepVaultMember(
    val email: String,
    val name: String,
    @SerialName("granted_by") val grantedBy: String,
    @SerialName("created_at") val createdAt: String,
)
