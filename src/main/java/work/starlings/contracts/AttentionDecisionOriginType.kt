/*
 * Open set of origin-type strings: any value deserializes, while known lists the recognized
 * constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class AttentionDecisionOriginType(val value: String) {
    companion object {
        val DECISION = AttentionDecisionOriginType("decision")
        val known: List<AttentionDecisionOriginType> = listOf(DECISION)
    }
}
