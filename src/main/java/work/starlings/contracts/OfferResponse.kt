/*
 * Bundles an offer's header, lines, totals and version summaries into one serializable response,
 * with optional views and buyer.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Views and buyer default to null, so decoding accepts input that lacks those two fields.
 */
@Serializable
data class OfferResponse(val offer: OfferHeader, val lines: List<OfferLine>, val totals: OfferTotals, val versions: List<OfferVersionSummary>, val views: List<OfferResponseViewsItem>? = null, val buyer: OfferResponseBuyer? = null)
