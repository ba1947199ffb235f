/*
 * Holds one catalog service record that kotlinx.serialization can decode and encode; snake_case
 * wire keys map onto camelCase properties through SerialName, and every other property uses its
 * own name as the key. Nullable properties default to null, so input may leave them out.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Eleven properties have no default (the id, name, description, summary, price and six flags), so
 * decoding fails when any of them is missing from the input.
 */
@Serializable
data class CatalogService(
    val id: String,
    val name: String,
    val slug: String? = null,
    val description: String,
    val summary: String,
    val price: Double,
    @SerialName("is_recurring") val isRecurring: Boolean,
    @SerialName("recurring_interval") val recurringInterval: String? = null,
    val url: String? = null,
    val icon: String? = null,
    @SerialName("group_type") val groupType: String? = null,
    val category: String? = null,
    @SerialName("is_public") val isPublic: Boolean,
    @SerialName("is_listed") val isListed: Boolean,
    @SerialName("allow_multiple") val allowMultiple: Boolean,
    @SerialName("is_default") val isDefault: Boolean,
    @SerialName("allow_description_override") val allowDescriptionOverride: Boolean,
    @SerialName("name_pt") val namePt: String? = null,
    @SerialName("summary_pt") val summaryPt: String? = null,
    @SerialName("description_pt") val descriptionPt: String? = null,
    @SerialName("terms_title") val termsTitle: String? = null,
    val terms: String? = null,
    val privacy: String? = null,
    @SerialName("buyer_input_label") val buyerInputLabel: String? = null,
    @SerialName("buyer_input_kind") val buyerInputKind: CatalogServiceBuyerInputKind? = null
)
