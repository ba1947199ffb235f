/*
 * Serializable response pairing task and issue lists with a matched flag; github_login is optional
 * and defaults to null when missing.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmMyWorkResponse(
    val tasks: List<CrmMyTaskWire>,
    val issues: List<CrmIssueWire>,
    val matched: Boolean,
    @SerialName("github_login") val githubLogin: String? = null,
)
