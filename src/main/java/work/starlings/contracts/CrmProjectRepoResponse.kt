package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Response carrying a project's repo. */
@Serializable
data class CrmProjectRepoResponse(
    val repo: CrmGithubRepo,
)
