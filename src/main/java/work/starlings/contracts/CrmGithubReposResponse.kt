/*
 * Serializable wrapper whose repos field carries a list of CrmGithubRepo entries.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmGithubReposResponse(
    val repos: List<CrmGithubRepo>,
)
