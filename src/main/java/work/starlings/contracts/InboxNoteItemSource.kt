/*
 * Wraps the note discriminator string; as an inline value class it travels as a bare JSON string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * `source` discriminator for [InboxNoteItem].
 */
@JvmInline
@Serializable
value class InboxNoteItemSource(val value: String) {
    override fun toString(): String = value

    companion object {
        val NOTE = InboxNoteItemSource("note")

        /**
         * Holds only NOTE.
         */
        val known = listOf(NOTE)
    }
}
