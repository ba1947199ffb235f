/*
 * Serializable response body that carries a list of DecisionAsk entries under the "asks" key.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class DecisionAsksResponse(
    val asks: List<DecisionAsk>,
)
