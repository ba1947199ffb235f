package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
/**
 * The open interaction-type taxonomy. Any string is accepted on input and
 * passed through verbatim on output.
 */
@Serializable
value class CrmInteractionType(
    val value: String,
) {
    /**
     * Returns the bare string, so interpolation matches the serialized value.
     */
    override fun toString(): String = value

    companion object {
        val NOTE = CrmInteractionType("note")
        val EMAIL = CrmInteractionType("email")
        val CALL = CrmInteractionType("call")
        val MEETING = CrmInteractionType("meeting")
        val WEB = CrmInteractionType("web")

        /**
         * Not exhaustive. A string outside this list is still accepted and round-trips unchanged.
         */
        val known = listOf(
            NOTE,
            EMAIL,
            CALL,
            MEETING,
            WEB,
        )
    }
}
