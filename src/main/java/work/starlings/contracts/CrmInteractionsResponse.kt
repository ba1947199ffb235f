/*
 * Wraps the list of CRM interactions read from a serialized response.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmInteractionsResponse(
    val interactions: List<CrmInteraction>
)
