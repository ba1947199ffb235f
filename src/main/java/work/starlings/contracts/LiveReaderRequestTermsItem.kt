/*
 * Serializable term with an optional alias list, which is null when omitted from input.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class LiveReaderRequestTermsItem(
    val term: String,
    val aliases: List<String>? = null
)
