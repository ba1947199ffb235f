/*
 * Serializable wrapper whose required organizations list decodes into id-and-name entries.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmOrganizationsResponse(
    val organizations: List<CrmOrganizationsResponseOrganizationsItem>,
)
