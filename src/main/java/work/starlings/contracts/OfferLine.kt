/*
 * Defines a kotlinx.serialization record for one offer line, mapping snake_case JSON keys such as
 * service_id and display_price onto the Kotlin properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be missing from input and decode as null. The id, flags, price,
 * quantity and displayPrice have no default, so decoding fails when any of them is absent.
 */
@Serializable
data class OfferLine(
    val id: String,
    @SerialName("service_id") val serviceId: String? = null,
    @SerialName("is_custom") val isCustom: Boolean,
    val name: String? = null,
    val description: String? = null,
    @SerialName("custom_title") val customTitle: String? = null,
    @SerialName("custom_description") val customDescription: String? = null,
    @SerialName("group_type") val groupType: String? = null,
    @SerialName("is_recurring") val isRecurring: Boolean,
    val price: Double,
    val quantity: Double,
    @SerialName("is_optional") val isOptional: Boolean,
    @SerialName("hide_description") val hideDescription: Boolean,
    @SerialName("display_price") val displayPrice: Double,
)
