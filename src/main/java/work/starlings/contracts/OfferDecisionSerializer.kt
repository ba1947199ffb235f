/*
 * Handles OfferDecision for the WireUnionSerializer base, which is given the tag key `decision`:
 * decode picks a subtype from the tag, and encode turns each subtype back into JSON.
 */
package work.starlings.contracts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Internally-tagged union on `decision`. */
public object OfferDecisionSerializer : WireUnionSerializer<OfferDecision>(
    "work.starlings.contracts.OfferDecision",
    "decision",
) {
    /**
     * Any tag other than accept or reject (e.g. "defer") becomes Other, which holds the whole
     * element unchanged.
     */
    override fun decode(json: Json, discriminator: String, element: JsonObject): OfferDecision =
        when (discriminator) {
            "accept" -> json.decodeFromJsonElement(OfferDecisionAccept.serializer(), element)
            "reject" -> json.decodeFromJsonElement(OfferDecisionReject.serializer(), element)
            else -> OfferDecision.Other(element)
        }

    /**
     * Other returns its stored raw element, so an unknown decision encodes back to the JSON it was
     * decoded from.
     */
    override fun encode(json: Json, value: OfferDecision): JsonElement = when (value) {
        is OfferDecisionAccept -> json.encodeToJsonElement(OfferDecisionAccept.serializer(), value)
        is OfferDecisionReject -> json.encodeToJsonElement(OfferDecisionReject.serializer(), value)
        is OfferDecision.Other -> value.raw
    }
}
