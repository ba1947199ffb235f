/*
 * Wraps an issue state filter string in a serializable inline value class, with open, closed and
 * all predefined.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class CrmIssueQueryState(val value: String) {
    override fun toString(): String = value

    companion object {
        val OPEN = CrmIssueQueryState("open")
        val CLOSED = CrmIssueQueryState("closed")
        val ALL = CrmIssueQueryState("all")

        /**
         * Unlisted strings can still be constructed.
         */
        val known: List<CrmIssueQueryState> = listOf(
            OPEN,
            CLOSED,
            ALL,
        )
    }
}
