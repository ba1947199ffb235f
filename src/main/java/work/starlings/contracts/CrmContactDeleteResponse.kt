/*
 * Reports which contact a delete targeted and whether it was removed.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmContactDeleteResponse(
    val id: String,
    val deleted: Boolean,
)
