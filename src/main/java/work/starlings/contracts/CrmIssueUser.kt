/*
 * Serializable user with a login and an avatar_url that becomes null when the key is missing.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmIssueUser(
    val login: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
