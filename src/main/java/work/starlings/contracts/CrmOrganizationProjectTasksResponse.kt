/*
 * Kotlinx-serializable payload holding a list of project items and a boolean partial flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmOrganizationProjectTasksResponse(
    val projects: List<CrmOrganizationProjectTasksResponseProjectsItem>,
    val partial: Boolean,
)
