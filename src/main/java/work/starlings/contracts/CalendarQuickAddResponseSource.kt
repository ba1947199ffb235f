/*
 * Wraps the quick-add source string, which serialization carries as a bare string, so values
 * outside the named constants still decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Source reported by the calendar quick-add API. */
@JvmInline
@Serializable
value class CalendarQuickAddResponseSource(val value: String) {
    companion object {
        val GRAMMAR: CalendarQuickAddResponseSource = CalendarQuickAddResponseSource("grammar")
        val MODEL: CalendarQuickAddResponseSource = CalendarQuickAddResponseSource("model")
        /**
         * Holds just the two constants above, so a decoded value may fall outside it.
         */
        val known: List<CalendarQuickAddResponseSource> = listOf(GRAMMAR, MODEL)
    }
}
