/*
 * Holds an offer decision result as one serializable payload: header, lines, totals and version
 * summaries, with optional views, buyer, license and project IDs.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so JSON may omit them, but the two created flags have no
 * default and decoding fails without them.
 */
@Serializable
data class OfferDecisionResponse(
    val offer: OfferHeader,
    val lines: List<OfferLine>,
    val totals: OfferTotals,
    val versions: List<OfferVersionSummary>,
    val views: List<OfferDecisionResponseViewsItem>? = null,
    val buyer: OfferDecisionResponseBuyer? = null,
    @SerialName("license_id")
    val licenseId: String? = null,
    @SerialName("license_created")
    val licenseCreated: Boolean,
    @SerialName("project_id")
    val projectId: String? = null,
    @SerialName("project_created")
    val projectCreated: Boolean,
)
