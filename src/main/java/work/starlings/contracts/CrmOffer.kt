/*
 * Models one CRM offer as a kotlinx.serialization class, mapping snake_case wire keys to Kotlin
 * property names.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; every other field defaults to null, so a missing key decodes
 * to null instead of failing, e.g. a payload with only id and title leaves totalAmount and
 * currency null.
 */
@Serializable
data class CrmOffer(
    val id: String,
    val title: String? = null,
    val status: String? = null,
    @SerialName("total_amount") val totalAmount: Double? = null,
    val currency: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    @SerialName("is_accepted") val isAccepted: Boolean? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("lead_id") val leadId: String? = null,
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("has_unsent_changes") val hasUnsentChanges: Boolean? = null,
    @SerialName("shown_status") val shownStatus: String? = null,
    @SerialName("organization_name") val organizationName: String? = null,
    @SerialName("lead_title") val leadTitle: String? = null,
)
