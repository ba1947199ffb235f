/*
 * Serializable discount settings read from snake_case keys; an absent percentage becomes null,
 * while an absent reason becomes Patch.Omit.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class OrganizationDiscount(
    @SerialName("default_discount_percentage")
    val defaultDiscountPercentage: Double? = null,
    @SerialName("default_discount_reason")
    val defaultDiscountReason: Patch<String> = Patch.Omit,
)
