/*
 * Serializable pair of optional offer text fields, each null when missing from input.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class OfferVersionResponseOffer(
    val title: String? = null,
    val notes: String? = null,
)
