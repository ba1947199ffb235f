/*
 * Wraps a delivery status string in an inline, serializable value class whose toString returns the
 * raw string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Meeting delivery status. */
@JvmInline
@Serializable
value class MeetingDeliveryStatus(val value: String) {
    override fun toString(): String = value

    companion object {
        val PENDING = MeetingDeliveryStatus("pending")
        val FAILED = MeetingDeliveryStatus("failed")
        val DELIVERED = MeetingDeliveryStatus("delivered")

        /**
         * Other strings still construct a status that is absent from this list.
         */
        val known: List<MeetingDeliveryStatus> = listOf(PENDING, FAILED, DELIVERED)
    }
}
