package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Organisation-Baseline-Rabatt.
 */
@Serializable
data class OrganizationDiscountResponse(
    @SerialName("organization_id") val organizationId: String,
    @SerialName("default_discount_percentage") val defaultDiscountPercentage: Double? = null,
    @SerialName("default_discount_reason") val defaultDiscountReason: String? = null,
)
