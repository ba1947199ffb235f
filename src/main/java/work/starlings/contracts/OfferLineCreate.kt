/*
 * Models one offer line as a serializable payload with snake_case JSON keys, every field optional.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties default to null, so decoding succeeds when any key is missing.
 */
@Serializable
public data class OfferLineCreate(
    @SerialName("service_id") val serviceId: String? = null,

    @SerialName("service_slug") val serviceSlug: String? = null,

    @SerialName("custom_title") val customTitle: String? = null,

    @SerialName("custom_description") val customDescription: String? = null,

    val price: Double? = null,

    val quantity: Long? = null,

    @SerialName("is_optional") val isOptional: Boolean? = null,

    @SerialName("hide_description") val hideDescription: Boolean? = null,
)
