/*
 * Serializable delete reply carrying the interaction id and a deleted flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmInteractionDeleteResponse(
    val id: String,
    val deleted: Boolean,
)
