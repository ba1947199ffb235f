package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Partial update of a service.
 *
 * All fields optional — send only the changes. Nullable fields default to null and `Patch<T>`
 * fields default to [Patch.Omit]; fields left at their default are not encoded.
 */
@Serializable
data class ServicePatch(
    val slug: String? = null,
    val description: String? = null,
    val summary: String? = null,
    val price: Double? = null,
    @SerialName("is_recurring") val isRecurring: Boolean? = null,
    // Patch fields default to Patch.Omit, which is left out of the encoded output.
    @SerialName("recurring_interval") val recurringInterval: Patch<ServicePatchRecurringInterval> = Patch.Omit,
    val url: Patch<String> = Patch.Omit,
    val icon: Patch<String> = Patch.Omit,
    @SerialName("group_type") val groupType: ServicePatchGroupType? = null,
    val category: Patch<ServicePatchCategory> = Patch.Omit,
    @SerialName("is_public") val isPublic: Boolean? = null,
    @SerialName("is_listed") val isListed: Boolean? = null,
    @SerialName("allow_multiple") val allowMultiple: Boolean? = null,
    @SerialName("is_default") val isDefault: Boolean? = null,
    @SerialName("allow_description_override") val allowDescriptionOverride: Boolean? = null,
    @SerialName("name_pt") val namePt: Patch<String> = Patch.Omit,
    @SerialName("summary_pt") val summaryPt: Patch<String> = Patch.Omit,
    @SerialName("description_pt") val descriptionPt: Patch<String> = Patch.Omit,
    @SerialName("terms_title") val termsTitle: Patch<String> = Patch.Omit,
    val terms: Patch<String> = Patch.Omit,
    val privacy: Patch<String> = Patch.Omit,
    @SerialName("buyer_input_label") val buyerInputLabel: Patch<String> = Patch.Omit,
    @SerialName("buyer_input_kind") val buyerInputKind: Patch<ServicePatchBuyerInputKind> = Patch.Omit,
)
