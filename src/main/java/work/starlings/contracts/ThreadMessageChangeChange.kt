/*
 * Wraps a thread-message change kind in a single string, and the wrapper serializes as that bare
 * string; three kinds are predefined and listed in known, though any other string is still
 * accepted.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Change kind for a thread message.
 */
@JvmInline
@Serializable
public value class ThreadMessageChangeChange(
    /** The serialized value. */
    public val value: String,
) {
    /**
     * Returns the raw string, so CREATED prints as created.
     */
    override fun toString(): String = value

    public companion object {
        public val CREATED: ThreadMessageChangeChange = ThreadMessageChangeChange("created")
        public val UPDATED: ThreadMessageChangeChange = ThreadMessageChangeChange("updated")
        public val DELETED: ThreadMessageChangeChange = ThreadMessageChangeChange("deleted")

        /** All known values. */
        public val known: List<ThreadMessageChangeChange> = listOf(CREATED, UPDATED, DELETED)
    }
}
