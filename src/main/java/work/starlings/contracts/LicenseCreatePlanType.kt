/*
 * Plan-type string wrapped as an inline value class; serialization reads and writes the raw string
 * unchanged.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class LicenseCreatePlanType(
    val value: String,
) {
    companion object {
        val STARTER = LicenseCreatePlanType("starter")
        val PRO = LicenseCreatePlanType("pro")
        val PARTNER = LicenseCreatePlanType("partner")

        /**
         * Holds the three named plans in declaration order.
         */
        val known: List<LicenseCreatePlanType> = listOf(STARTER, PRO, PARTNER)
    }
}
