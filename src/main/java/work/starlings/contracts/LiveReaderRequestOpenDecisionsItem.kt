/*
 * Serializable open-decision item with required text and an id that defaults to null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class LiveReaderRequestOpenDecisionsItem(
    val id: String? = null,
    val text: String,
)
