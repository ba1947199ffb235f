package work.starlings.android.workspace.work

import java.time.LocalDate

import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.DecisionAskOption

/**
 * Lines for a decision ask: its recommended option and its default-by day.
 */
object DecisionLines {
    /** The recommended option's label, or the raw recommendation when no option (or label) matches. */
    fun recommendedLabel(ask: DecisionAsk): String =
        ask.options.firstOrNull { it.key == ask.recommendation }?.label ?: ask.recommendation

    /** The option whose key is the recommendation, or null when none matches. */
    fun recommended(ask: DecisionAsk): DecisionAskOption? =
        ask.options.firstOrNull { it.key == ask.recommendation }

    /** Reads the ISO day from the first ten characters; null when it doesn't parse. */
    fun day(defaultBy: String): LocalDate? =
        runCatching { LocalDate.parse(defaultBy.take(10)) }.getOrNull()
}
