/*
 * Wraps a decision string in an inline class that is serialized as that plain string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class OfferDecisionRejectDecision(val value: String) {
    override fun toString(): String = value

    companion object {
        val REJECT = OfferDecisionRejectDecision("reject")
        /**
         * Holds the predefined values, which are only REJECT.
         */
        val known = listOf(REJECT)
    }
}
