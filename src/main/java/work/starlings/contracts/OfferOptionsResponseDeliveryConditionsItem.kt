/*
 * Decodes one delivery condition; every field is required, and isDefault is read from the JSON key
 * is_default.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OfferOptionsResponseDeliveryConditionsItem(
    val id: String,
    val title: String,
    val description: String,
    @SerialName("is_default")
    val isDefault: Boolean,
)
