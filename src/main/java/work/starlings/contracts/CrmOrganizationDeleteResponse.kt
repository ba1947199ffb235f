/*
 * Kotlinx-serializable record pairing an id string with a boolean deleted flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmOrganizationDeleteResponse(
    val id: String,
    val deleted: Boolean,
)
