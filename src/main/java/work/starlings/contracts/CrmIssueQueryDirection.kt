/*
 * Wraps a query direction string in a serializable inline value class, with asc and desc
 * predefined.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class CrmIssueQueryDirection(val value: String) {
    override fun toString(): String = value

    companion object {
        val ASC = CrmIssueQueryDirection("asc")
        val DESC = CrmIssueQueryDirection("desc")

        /**
         * Lists only the predefined values; the constructor still accepts any other string.
         */
        val known: List<CrmIssueQueryDirection> = listOf(
            ASC,
            DESC,
        )
    }
}
