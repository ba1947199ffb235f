/*
 * One buyer input entry; key, label and value must all be present when decoding.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OfferDecisionResponseBuyerInputsItem(
  public val key: String,
  public val label: String,
  public val value: String,
)
