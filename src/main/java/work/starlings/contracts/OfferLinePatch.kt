/*
 * Describes a serializable set of optional changes to an offer line, with snake_case JSON keys for
 * the multi-word fields.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any subset can be sent; only the description uses Patch,
 * defaulting to Patch.Omit instead of null.
 */
@Serializable
data class OfferLinePatch(
    @SerialName("custom_title") val customTitle: String? = null,
    @SerialName("custom_description") val customDescription: Patch<String> = Patch.Omit,
    val price: Double? = null,
    val quantity: Long? = null,
    @SerialName("is_optional") val isOptional: Boolean? = null,
    @SerialName("hide_description") val hideDescription: Boolean? = null,
)
