package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Partial update for a license. All fields are optional; send only what you
 * want to change. Fields left at their defaults are not encoded. Patch-aware
 * fields default to [Patch.Omit]; see [Patch].
 */
@Serializable
data class LicensePatch(
    @SerialName("start_date")    val startDate: String? = null,
    @SerialName("renewal_date")  val renewalDate: String? = null,
    val product: LicensePatchProduct? = null,
    @SerialName("plan_type")     val planType: Patch<LicensePatchPlanType> = Patch.Omit,
    val seats: Patch<Long> = Patch.Omit,
    @SerialName("payment_type")  val paymentType: Patch<LicensePatchPaymentType> = Patch.Omit,
    @SerialName("billing_interval") val billingInterval: Patch<LicensePatchBillingInterval> = Patch.Omit,
    @SerialName("amount_eur")    val amountEur: Double? = null,
    @SerialName("is_active")     val isActive: Boolean? = null,
    val notes: Patch<String> = Patch.Omit,
    @SerialName("signals_org_id") val signalsOrgId: Patch<String> = Patch.Omit,
)
