/*
 * Serializable record of a titled URL identified by id, whose isDefault flag maps to the JSON key
 * is_default.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class OfferOptionsResponseLinksItem(
  val id: String,
  val title: String,
  val url: String,
  @SerialName(value = "is_default")
  val isDefault: Boolean,
)
