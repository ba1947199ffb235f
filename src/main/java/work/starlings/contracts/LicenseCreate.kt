/*
 * Defines the JSON body for creating a license, mapping snake_case keys to Kotlin properties
 * through kotlinx.serialization; only startDate and renewalDate lack defaults, so decoding fails
 * without them.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The six Patch fields (planType, seats, paymentType, billingInterval, notes, signalsOrgId)
 * default to Patch.Omit rather than null, unlike the other optional fields.
 */
@Serializable
data class LicenseCreate(
    @SerialName("lead_id")
    val leadId: String? = null,

    @SerialName("organization_id")
    val organizationId: String? = null,

    @SerialName("start_date")
    val startDate: String,

    @SerialName("renewal_date")
    val renewalDate: String,

    val product: LicenseCreateProduct? = null,

    @SerialName("plan_type")
    val planType: Patch<LicenseCreatePlanType> = Patch.Omit,

    val seats: Patch<Long> = Patch.Omit,

    @SerialName("payment_type")
    val paymentType: Patch<LicenseCreatePaymentType> = Patch.Omit,

    @SerialName("billing_interval")
    val billingInterval: Patch<LicenseCreateBillingInterval> = Patch.Omit,

    @SerialName("amount_eur")
    val amountEur: Double? = null,

    @SerialName("is_active")
    val isActive: Boolean? = null,

    val notes: Patch<String> = Patch.Omit,

    @SerialName("signals_org_id")
    val signalsOrgId: Patch<String> = Patch.Omit
)
