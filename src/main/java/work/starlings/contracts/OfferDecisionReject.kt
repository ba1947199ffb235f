/*
 * Serializable offer decision whose decision field is always encoded, even at its default REJECT.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class OfferDecisionReject(
    @EncodeDefault
    val decision: OfferDecisionRejectDecision = OfferDecisionRejectDecision.REJECT,
) : OfferDecision
