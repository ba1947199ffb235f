package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Lifecycle status of a [DecisionAsk]: `open`, `answered`, `defaulted` or
 * `withdrawn`. Any other string is kept as is, hence a value class.
 */
@JvmInline
@Serializable
value class DecisionAskStatus(val value: String) {
    companion object {
        val OPEN = DecisionAskStatus("open")
        val ANSWERED = DecisionAskStatus("answered")
        val DEFAULTED = DecisionAskStatus("defaulted")
        val WITHDRAWN = DecisionAskStatus("withdrawn")
        /**
         * Membership compares the wrapped string, so only these exact lowercase values count as
         * known statuses.
         */
        val known = listOf(OPEN, ANSWERED, DEFAULTED, WITHDRAWN)
    }
}
