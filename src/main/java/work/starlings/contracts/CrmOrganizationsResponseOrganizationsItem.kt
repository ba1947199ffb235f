/*
 * Serializable list entry holding one organization's id and name, both required non-null strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmOrganizationsResponseOrganizationsItem(
    val id: String,
    val name: String,
)
