/*
 * Holds an offer record exchanged as JSON through kotlinx.serialization, mapping snake_case keys
 * onto Kotlin properties and nesting an optional next-send record; dates and timestamps stay raw
 * strings, so any parsing happens where they are read.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nine properties without defaults (id, status, shown_status, has_unsent_changes, locked,
 * currency, link_ids, total_amount, is_accepted) are required, so decoding input missing any of
 * them throws; every property defaulted to null may be absent, and a newly added field needs a
 * default to keep older payloads decodable.
 */
@Serializable
data class OfferHeader(
    val id: String,
    val title: String? = null,
    val status: String,
    @SerialName("shown_status") val shownStatus: String,
    @SerialName("has_unsent_changes") val hasUnsentChanges: Boolean,
    val locked: Boolean,
    @SerialName("next_send") val nextSend: OfferHeaderNextSend? = null,
    val link: String? = null,
    @SerialName("lead_id") val leadId: String? = null,
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("recipient_email") val recipientEmail: String? = null,
    val currency: String,
    @SerialName("valid_until") val validUntil: String? = null,
    @SerialName("global_discount_percentage") val globalDiscountPercentage: Double? = null,
    @SerialName("discount_reason") val discountReason: String? = null,
    @SerialName("tax_percentage") val taxPercentage: Double? = null,
    @SerialName("tax_reason") val taxReason: String? = null,
    @SerialName("payment_term_id") val paymentTermId: String? = null,
    @SerialName("payment_terms_text") val paymentTermsText: String? = null,
    @SerialName("delivery_condition_id") val deliveryConditionId: String? = null,
    @SerialName("delivery_conditions_text") val deliveryConditionsText: String? = null,
    @SerialName("corporate_entity_id") val corporateEntityId: String? = null,
    val notes: String? = null,
    @SerialName("link_ids") val linkIds: List<String>,
    @SerialName("total_amount") val totalAmount: Double,
    @SerialName("is_accepted") val isAccepted: Boolean,
    @SerialName("accepted_at") val acceptedAt: String? = null,
    @SerialName("accepted_by_name") val acceptedByName: String? = null,
    @SerialName("accepted_by_email") val acceptedByEmail: String? = null,
    @SerialName("accepted_version") val acceptedVersion: Long? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
