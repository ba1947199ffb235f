/*
 * Serializable payload pairing recently closed work items with a string list named partial.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmRecentlyClosedWorkResponse(
    val items: List<CrmRecentlyClosedItemWire>,
    val partial: List<String>,
)
