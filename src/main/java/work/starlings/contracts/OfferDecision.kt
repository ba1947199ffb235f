package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decision returned for an offer. Shapes that are not modelled are kept as the
 * raw JSON object.
 */
@Serializable(with = OfferDecisionSerializer::class)
sealed interface OfferDecision {
    /**
     * Fallback for any decision shape not modelled; keeps the full JSON object.
     */
    data class Other(val raw: JsonObject) : OfferDecision
}
