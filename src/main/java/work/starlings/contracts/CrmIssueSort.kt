/*
 * Wraps an issue sort key string in a serializable inline value class, with created, updated and
 * comments predefined.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class CrmIssueSort(val value: String) {
    /**
     * Returns the raw string, so string interpolation yields the value itself.
     */
    override fun toString(): String = value

    companion object {
        val CREATED = CrmIssueSort("created")
        val UPDATED = CrmIssueSort("updated")
        val COMMENTS = CrmIssueSort("comments")

        val known: List<CrmIssueSort> = listOf(
            CREATED,
            UPDATED,
            COMMENTS,
        )
    }
}
