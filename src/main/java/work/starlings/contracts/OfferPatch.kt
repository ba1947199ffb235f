/*
 * Defines a kotlinx-serializable payload for a partial update, with each @SerialName mapping a
 * snake_case JSON key onto a camelCase property.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any key missing from the JSON takes its default. Patch fields
 * become Patch.Omit. Currency and linkIds are plain nullables, so for them a missing key and an
 * explicit null both give null and cannot be told apart.
 */
@Serializable
data class OfferPatch(
    val title: Patch<String> = Patch.Omit,
    val currency: String? = null,
    @SerialName("valid_until") val validUntil: Patch<String> = Patch.Omit,
    @SerialName("global_discount_percentage")
    val globalDiscountPercentage: Patch<Double> = Patch.Omit,
    @SerialName("discount_reason") val discountReason: Patch<String> = Patch.Omit,
    @SerialName("tax_percentage") val taxPercentage: Patch<Double> = Patch.Omit,
    @SerialName("tax_reason") val taxReason: Patch<String> = Patch.Omit,
    @SerialName("payment_term_id") val paymentTermId: Patch<String> = Patch.Omit,
    @SerialName("payment_terms_text") val paymentTermsText: Patch<String> = Patch.Omit,
    @SerialName("delivery_condition_id") val deliveryConditionId: Patch<String> = Patch.Omit,
    @SerialName("delivery_conditions_text") val deliveryConditionsText: Patch<String> =
        Patch.Omit,
    @SerialName("corporate_entity_id") val corporateEntityId: Patch<String> = Patch.Omit,
    @SerialName("recipient_email") val recipientEmail: Patch<String> = Patch.Omit,
    val notes: Patch<String> = Patch.Omit,
    @SerialName("link_ids") val linkIds: List<String>? = null,
)
