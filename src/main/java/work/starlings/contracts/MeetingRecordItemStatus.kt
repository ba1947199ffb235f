/*
 * Wraps a meeting record item's status string in an inline value class that serializes as the bare
 * string, with three predefined statuses in the companion.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class MeetingRecordItemStatus(val value: String) {
    /**
     * Returns the raw value, so string templates print e.g. accepted.
     */
    override fun toString(): String = value

    companion object {
        val PROPOSED = MeetingRecordItemStatus("proposed")
        val ACCEPTED = MeetingRecordItemStatus("accepted")
        val DISMISSED = MeetingRecordItemStatus("dismissed")

        /**
         * Any string decodes into an instance, so checking membership here separates the three
         * known statuses from other values.
         */
        val known = listOf(
            PROPOSED,
            ACCEPTED,
            DISMISSED,
        )
    }
}
