/*
 * Serializable wrapper holding the list of decisions under the JSON key decisions.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmDecisionsResponse(
    val decisions: List<CrmDecision>,
)
