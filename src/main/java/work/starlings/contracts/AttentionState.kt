/*
 * Wraps an attention state in a string value class that serializes as the bare string, with five
 * predefined constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
public value class AttentionState(public val value: String) {
    /**
     * The raw string is returned, so string templates show open rather than a wrapped form.
     */
    override fun toString(): String = value

    public companion object {
        public val OPEN: AttentionState = AttentionState("open")
        public val ANSWERED: AttentionState = AttentionState("answered")
        public val DISMISSED: AttentionState = AttentionState("dismissed")
        public val WITHDRAWN: AttentionState = AttentionState("withdrawn")
        public val DEFAULTED: AttentionState = AttentionState("defaulted")
        /**
         * Holds only the five predefined states, and an unlisted string still constructs an
         * AttentionState, so checking membership needs this list.
         */
        public val known: List<AttentionState> =
            listOf(
                OPEN,
                ANSWERED,
                DISMISSED,
                WITHDRAWN,
                DEFAULTED,
            )
    }
}
