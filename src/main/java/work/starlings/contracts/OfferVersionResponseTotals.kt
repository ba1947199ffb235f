/*
 * Holds four optional euro amounts, mapping snake_case JSON keys to properties; an amount left out
 * of the input decodes as null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OfferVersionResponseTotals(
    @SerialName("subtotal_eur") val subtotalEur: Double? = null,
    @SerialName("discount_eur") val discountEur: Double? = null,
    @SerialName("total_eur") val totalEur: Double? = null,
    @SerialName("grand_total_eur") val grandTotalEur: Double? = null,
)
