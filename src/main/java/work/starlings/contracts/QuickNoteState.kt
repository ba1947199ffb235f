/*
 * Wraps a plain state string, so any state text can be decoded, not only the three named
 * constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class QuickNoteState(val value: String) {
    companion object {
        val OPEN = QuickNoteState("open")
        val DISMISSED = QuickNoteState("dismissed")
        val PROMOTED = QuickNoteState("promoted")

        /**
         * Holds just the three named states; a decoded value may not be in it.
         */
        val known: List<QuickNoteState> = listOf(
            OPEN,
            DISMISSED,
            PROMOTED,
        )
    }

    override fun toString(): String = value
}
