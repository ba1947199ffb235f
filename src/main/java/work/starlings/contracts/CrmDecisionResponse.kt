/*
 * Wraps one CrmDecision under a "decision" key for kotlinx serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmDecisionResponse(
    val decision: CrmDecision,
)
