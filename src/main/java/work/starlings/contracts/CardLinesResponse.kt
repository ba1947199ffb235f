/*
 * Serializable response whose `lines` field carries a list of thread messages.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CardLinesResponse(
    val lines: List<ThreadMessageWire>,
)
