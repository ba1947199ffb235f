/*
 * Wraps a plan tier as an inline string serialized as itself, and the companion offers three named
 * tiers and a list of them.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Plan tier: starter, pro, partner. */
@Serializable
@JvmInline
value class LicensePatchPlanType(val value: String) {
  companion object {
    val STARTER: LicensePatchPlanType = LicensePatchPlanType("starter")
    val PRO: LicensePatchPlanType = LicensePatchPlanType("pro")
    val PARTNER: LicensePatchPlanType = LicensePatchPlanType("partner")

    /**
     * Comparing against this list is case-sensitive, so "Pro" is not found.
     */
    val known: List<LicensePatchPlanType> = listOf(
      LicensePatchPlanType("starter"),
      LicensePatchPlanType("pro"),
      LicensePatchPlanType("partner"),
    )
  }
}
