/*
 * One entry of the buyer's inputs list, where key, label and value are all required.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OfferSendResponseBuyerInputsItem(
    val key: String,
    val label: String,
    val value: String,
)
