package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * The `decision` value of an [OfferDecisionAccept]. It is serialized as a
 * plain string, and its known value is "accept".
 */
@JvmInline
@Serializable
public value class OfferDecisionAcceptDecision(public val value: String) {
    public companion object {
        public val ACCEPT: OfferDecisionAcceptDecision = OfferDecisionAcceptDecision("accept")
        /**
         * Any string decodes into this class; known lists only the named values, here just ACCEPT.
         */
        public val known: List<OfferDecisionAcceptDecision> = listOf(ACCEPT)
    }
}
