/*
 * Wraps an error-event source label in an inline value class that serializes as its bare string,
 * with four predefined sources; any other string is still accepted.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
public value class OperationalErrorEventSource(public val value: String) {
    public companion object {
        public val WORKER: OperationalErrorEventSource = OperationalErrorEventSource("worker")
        public val MAC: OperationalErrorEventSource = OperationalErrorEventSource("mac")
        public val IOS: OperationalErrorEventSource = OperationalErrorEventSource("ios")
        public val WEB: OperationalErrorEventSource = OperationalErrorEventSource("web")
        /**
         * Holds only the four predefined sources, so a value built from any other string is not in
         * this list.
         */
        public val known: List<OperationalErrorEventSource> = listOf(WORKER, MAC, IOS, WEB)
    }
}
