/*
 * Wraps a billing interval string that serializes as the bare string, so unlisted values still
 * decode.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Recurring billing cadence. */
@Serializable
@JvmInline
value class ServiceCreateRecurringInterval(val value: String) {
    companion object {
        val YEARLY = ServiceCreateRecurringInterval("yearly")
        val MONTHLY = ServiceCreateRecurringInterval("monthly")
        /**
         * Holds only the two intervals named above.
         */
        val known = listOf(
            YEARLY,
            MONTHLY,
        )
    }
}
