/*
 * Corporate entity list entry; all three fields lack defaults, so decoding requires each key.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OfferOptionsResponseCorporateEntitiesItem(
    val id: String,
    val name: String,
    @SerialName("is_default") val isDefault: Boolean,
)
