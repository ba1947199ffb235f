/*
 * Serializable payload carrying just a name for creating an organization.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmOrganizationCreate(
    val name: String,
)
