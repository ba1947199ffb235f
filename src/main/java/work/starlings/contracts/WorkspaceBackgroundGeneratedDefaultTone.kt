/*
 * Wraps a tone string in a serializable inline value class, so any string decodes, while three
 * named constants cover the expected tones.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class WorkspaceBackgroundGeneratedDefaultTone(val value: String) {
    override fun toString(): String = value

    companion object {
        val DARK = WorkspaceBackgroundGeneratedDefaultTone("dark")
        val ACCENT = WorkspaceBackgroundGeneratedDefaultTone("accent")
        val BRIGHT = WorkspaceBackgroundGeneratedDefaultTone("bright")

        /**
         * Holds only the three constants; the constructor does no checking, so callers can test a
         * decoded value against this list.
         */
        val known: List<WorkspaceBackgroundGeneratedDefaultTone> = listOf(
            DARK,
            ACCENT,
            BRIGHT,
        )
    }
}
