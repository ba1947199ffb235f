/*
 * Holds a billing interval as an inline string that serializes as the raw string, and the
 * constructor does not check it against the known intervals.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Billing interval: month, year or one_time. */
@Serializable
@JvmInline
value class LicensePatchBillingInterval(val value: String) {
  companion object {
    val MONTH: LicensePatchBillingInterval = LicensePatchBillingInterval("month")
    val YEAR: LicensePatchBillingInterval = LicensePatchBillingInterval("year")
    val ONE_TIME: LicensePatchBillingInterval = LicensePatchBillingInterval("one_time")

    /**
     * Membership tests match by string equality, so a decoded "year" is found here.
     */
    val known: List<LicensePatchBillingInterval> = listOf(
      LicensePatchBillingInterval("month"),
      LicensePatchBillingInterval("year"),
      LicensePatchBillingInterval("one_time"),
    )
  }
}
