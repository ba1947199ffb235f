/*
 * Wraps an issue state wire string in an inline value class, with open and closed constants and a
 * list of both.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Wire values for CRM issue lifecycle state. */
@JvmInline
@Serializable
value class CrmIssueState(public val value: String) {
    public companion object {
        public val OPEN: CrmIssueState = CrmIssueState("open")
        public val CLOSED: CrmIssueState = CrmIssueState("closed")

        /**
         * Lists only the predefined states; the constructor still accepts any other string.
         */
        public val known: List<CrmIssueState> = listOf(
            OPEN,
            CLOSED,
        )
    }
}
