package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * What a card-trace points at. A plain string, not a closed enum.
 */
@Serializable
@JvmInline
value class CardTraceKind(val value: String) {
    companion object {
        val TASK = CardTraceKind("task")
        val ISSUE = CardTraceKind("issue")

        /**
         * Lists only the predefined kinds; decoded traces may carry other strings.
         */
        val known = listOf(TASK, ISSUE)
    }
}
