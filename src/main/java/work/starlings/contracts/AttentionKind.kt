/*
 * Attention kind kept as a bare serialized string, so kinds beyond the listed constants still
 * decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class AttentionKind(val value: String) {
    companion object {
        val QUESTION = AttentionKind("question")
        val DECISION = AttentionKind("decision")
        val known: List<AttentionKind> = listOf(QUESTION, DECISION)
    }
}
