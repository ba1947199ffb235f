/*
 * Serializable result of sending an offer; views and buyer default to null so payloads may omit
 * them, while every other field must be present.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class OfferSendResponse(
    val offer: OfferHeader,
    val lines: List<OfferLine>,
    val totals: OfferTotals,
    val versions: List<OfferVersionSummary>,
    val views: List<OfferSendResponseViewsItem>? = null,
    val buyer: OfferSendResponseBuyer? = null,
    val version: Long,
    val link: String,
)
