/*
 * Models the buyer part of an offer response, mapping snake_case JSON billing fields onto optional
 * properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Billing fields default to null and may be absent, but decoding fails without inputs.
 */
@Serializable
public data class OfferResponseBuyer(
    @SerialName("billing_contact_email")
    public val billingContactEmail: String? = null,
    @SerialName("billing_po_number")
    public val billingPoNumber: String? = null,
    @SerialName("billing_vat_id")
    public val billingVatId: String? = null,
    public val inputs: List<OfferResponseBuyerInputsItem>,
)
