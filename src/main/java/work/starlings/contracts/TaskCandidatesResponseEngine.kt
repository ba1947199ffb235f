/*
 * Serializable inline wrapper around an engine string, so it encodes as the bare string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class TaskCandidatesResponseEngine(val value: String) {
    override fun toString(): String = value
    companion object {
        val AI = TaskCandidatesResponseEngine("ai")
        val OFF = TaskCandidatesResponseEngine("off")

        /**
         * Holds only AI and OFF, though any other string still constructs an engine.
         */
        val known = listOf(
            AI,
            OFF,
        )
    }
}
