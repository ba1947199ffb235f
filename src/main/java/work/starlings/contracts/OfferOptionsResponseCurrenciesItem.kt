/*
 * Decodes one currency entry; a missing symbol becomes null, while code and surcharge_percentage
 * must be present.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OfferOptionsResponseCurrenciesItem(
    val code: String,
    val symbol: String? = null,
    @SerialName("surcharge_percentage")
    val surchargePercentage: Double,
)
