package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * The kind of a thread message, kept as a string-backed wrapper rather than a closed enum. The recognized constants are text and event messages.
 */
@JvmInline
@Serializable
public value class ThreadMessageType(public val value: String) {
    /**
     * Unrecognized strings still decode here too; check whether known contains a value to tell the
     * two apart. A new type belongs in known as well.
     */
    public companion object {
        /** A plain text message. */
        public val TEXT: ThreadMessageType = ThreadMessageType("text")

        /** A discrete event message. */
        public val EVENT: ThreadMessageType = ThreadMessageType("event")

        /** The recognized message types. */
        public val known: List<ThreadMessageType> = listOf(
            TEXT,
            EVENT,
        )
    }
}
