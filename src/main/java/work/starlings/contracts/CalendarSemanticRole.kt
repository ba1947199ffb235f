/*
 * Wraps a calendar role string, serialized as a bare string, with two named roles.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** App-level role for a calendar. */
@JvmInline
@Serializable
value class CalendarSemanticRole(val value: String) {
    companion object {
        val ORDINARY: CalendarSemanticRole = CalendarSemanticRole("ordinary")
        val GLOBAL_INTEREST: CalendarSemanticRole = CalendarSemanticRole("global_interest")
        /**
         * A decoded role need not appear in this list.
         */
        val known: List<CalendarSemanticRole> = listOf(ORDINARY, GLOBAL_INTEREST)
    }
}
