/*
 * Wraps a source-tag string in a serializable inline value class whose only predefined tag is
 * DECISION.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Source tag for [InboxDecisionItem].
 */
@Serializable
@JvmInline
value class InboxDecisionItemSource(val value: String) {
    companion object {
        val DECISION = InboxDecisionItemSource("decision")

        /**
         * Lists only DECISION, but a decoded value may hold any other string.
         */
        val known: List<InboxDecisionItemSource> = listOf(DECISION)
    }
}
