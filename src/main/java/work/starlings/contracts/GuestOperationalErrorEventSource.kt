/*
 * Wraps an event source string as a serializable inline value type.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class GuestOperationalErrorEventSource(val value: String) {
    override fun toString(): String = value

    companion object {
        val WEB = GuestOperationalErrorEventSource("web")

        /**
         * Holds only WEB; other strings still construct but are not listed.
         */
        val known = listOf(
            WEB,
        )
    }
}
