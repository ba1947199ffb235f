/*
 * Groups a version summary, its offer, the offer lines and the totals into one serializable
 * response.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless all four fields are present.
 */
@Serializable
data class OfferVersionResponse(
    val version: OfferVersionSummary,
    val offer: OfferVersionResponseOffer,
    val lines: List<OfferLine>,
    val totals: OfferVersionResponseTotals,
)
