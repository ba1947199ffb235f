/*
 * Wraps a delivery destination string in an inline, serializable value class with four named
 * constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Meeting delivery destination. */
@JvmInline
@Serializable
value class MeetingDeliveryDestination(val value: String) {
    override fun toString(): String = value

    companion object {
        val DOCS = MeetingDeliveryDestination("docs")
        val CORE = MeetingDeliveryDestination("core")
        val PROPOSALS = MeetingDeliveryDestination("proposals")
        val FOLLOWUP = MeetingDeliveryDestination("followup")

        /**
         * Lists only the predefined constants, but the constructor still accepts any other string.
         */
        val known: List<MeetingDeliveryDestination> = listOf(DOCS, CORE, PROPOSALS, FOLLOWUP)
    }
}
