/*
 * Serializable pair of organization id and name; both fields are required strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmOrganizationResponseOrganization(
    val id: String,
    val name: String,
)
