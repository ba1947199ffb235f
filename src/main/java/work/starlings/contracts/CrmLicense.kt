/*
 * Holds one license record that kotlinx.serialization maps to and from JSON with snake_case keys,
 * carrying an optional nested CrmLicenseUsage.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and isActive have no default, so decoding fails when either key is missing; every other
 * property becomes null when absent. Each SerialName must match its payload key exactly; for
 * example, amount_eur fills amountEur.
 */
@Serializable
data class CrmLicense(
    val id: String,
    val product: String? = null,
    @SerialName("plan_type") val planType: String? = null,
    val seats: Long? = null,
    @SerialName("amount_eur") val amountEur: Double? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("renewal_date") val renewalDate: String? = null,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("offer_id") val offerId: String? = null,
    @SerialName("lead_id") val leadId: String? = null,
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("payment_type") val paymentType: String? = null,
    @SerialName("billing_interval") val billingInterval: String? = null,
    val notes: String? = null,
    @SerialName("signals_org_id") val signalsOrgId: String? = null,
    @SerialName("billing_status") val billingStatus: String? = null,
    val usage: CrmLicenseUsage? = null,
    @SerialName("organization_name") val organizationName: String? = null,
    @SerialName("lead_title") val leadTitle: String? = null,
)
