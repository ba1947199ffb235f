/*
 * Wraps one DecisionAsk so it serializes as an object under the key ask.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class DecisionAskResponse(val ask: DecisionAsk)
