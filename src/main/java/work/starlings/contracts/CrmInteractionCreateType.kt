package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
/**
 * Create-request interaction type. Narrower than [CrmInteractionType]:
 * only `call`, `meeting` and `note` are known here.
 */
@Serializable
value class CrmInteractionCreateType(
    val value: String,
) {
    /**
     * Returns the bare string, so interpolation yields the serialized value.
     */
    override fun toString(): String = value

    companion object {
        val CALL = CrmInteractionCreateType("call")
        val MEETING = CrmInteractionCreateType("meeting")
        val NOTE = CrmInteractionCreateType("note")

        /**
         * Lists only the named constants. The constructor still accepts any other string.
         */
        val known = listOf(
            CALL,
            MEETING,
            NOTE,
        )
    }
}
