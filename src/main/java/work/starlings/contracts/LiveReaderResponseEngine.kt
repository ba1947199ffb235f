/*
 * Wraps an engine label in an inline value class that serializes as its bare string, with
 * constants for the off and ai labels.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class LiveReaderResponseEngine(public val value: String) {

    // Prints the raw value only.
    override fun toString(): String = value

    public companion object {
        public val OFF: LiveReaderResponseEngine = LiveReaderResponseEngine("off")
        public val AI: LiveReaderResponseEngine = LiveReaderResponseEngine("ai")
        /**
         * The constructor accepts any string, so values outside this list can still occur.
         */
        public val known: List<LiveReaderResponseEngine> = listOf(AI, OFF)
    }
}
