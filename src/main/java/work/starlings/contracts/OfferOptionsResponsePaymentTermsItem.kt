/*
 * Serializable record of an id, title and description, with isDefault read and written under the
 * key is_default.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class OfferOptionsResponsePaymentTermsItem(
  val id: String,
  val title: String,
  val description: String,
  @SerialName(value = "is_default")
  val isDefault: Boolean,
)
