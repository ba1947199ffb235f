/*
 * Request body for creating an offer, serialized with snake_case JSON keys for the lead,
 * organization, contact and validity fields.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so decoding still succeeds when any key is missing
 * from the JSON.
 */
@Serializable
data class OfferCreate(
    @SerialName("lead_id") val leadId: String? = null,
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    val title: String? = null,
    val currency: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
)
