/*
 * Reads github_login from JSON; a missing key leaves the login null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmGithubLoginResponse(
    @SerialName("github_login")
    val githubLogin: String? = null,
)
