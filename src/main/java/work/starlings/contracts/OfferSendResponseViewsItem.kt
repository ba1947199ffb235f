/*
 * Decodes one view entry: a required `at` string plus an email that becomes null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class OfferSendResponseViewsItem(
    val at: String,
    val email: String? = null,
)
