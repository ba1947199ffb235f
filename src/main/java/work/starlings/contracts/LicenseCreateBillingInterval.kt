/*
 * Wraps a billing-interval string in an inline value class that serializes as the bare string; the
 * constructor accepts any string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class LicenseCreateBillingInterval(
    val value: String,
) {
    companion object {
        val MONTH = LicenseCreateBillingInterval("month")
        val YEAR = LicenseCreateBillingInterval("year")
        val ONE_TIME = LicenseCreateBillingInterval("one_time")

        /**
         * Lists only the three predefined intervals, not every value.
         */
        val known: List<LicenseCreateBillingInterval> = listOf(MONTH, YEAR, ONE_TIME)
    }
}
