/*
 * Models buyer data for kotlinx serialization: three billing strings use snake_case keys and
 * default to null when absent, while inputs has no default and must be present.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class OfferSendResponseBuyer(
    @SerialName("billing_contact_email")
    val billingContactEmail: String? = null,
    @SerialName("billing_po_number")
    val billingPoNumber: String? = null,
    @SerialName("billing_vat_id")
    val billingVatId: String? = null,
    val inputs: List<OfferSendResponseBuyerInputsItem>,
)
