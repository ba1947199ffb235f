/*
 * Holds one buyer input as required key, label and value strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OfferResponseBuyerInputsItem(
    public val key: String,
    public val label: String,
    public val value: String,
)
