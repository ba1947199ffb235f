/*
 * Types interval strings, serialized as plain strings, with yearly and monthly constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ServicePatchRecurringInterval(val value: String) {
    companion object {
        val YEARLY = ServicePatchRecurringInterval("yearly")
        val MONTHLY = ServicePatchRecurringInterval("monthly")

        /**
         * Unlisted strings remain valid values.
         */
        val known = listOf(
            YEARLY,
            MONTHLY,
        )
    }
}
