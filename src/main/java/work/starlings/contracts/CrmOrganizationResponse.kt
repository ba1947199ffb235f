/*
 * Serializable wrapper whose only field, organization, must be present when decoding.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable data class CrmOrganizationResponse(
  val organization: CrmOrganizationResponseOrganization,
)
