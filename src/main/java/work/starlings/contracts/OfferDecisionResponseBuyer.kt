/*
 * Models a buyer's optional billing details and input entries for JSON, mapping snake_case keys to
 * Kotlin properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing billing keys become null; a missing inputs key fails decoding.
 */
@Serializable
public data class OfferDecisionResponseBuyer(
  @SerialName("billing_contact_email")
  public val billingContactEmail: String? = null,
  @SerialName("billing_po_number")
  public val billingPoNumber: String? = null,
  @SerialName("billing_vat_id")
  public val billingVatId: String? = null,
  public val inputs: List<OfferDecisionResponseBuyerInputsItem>,
)
