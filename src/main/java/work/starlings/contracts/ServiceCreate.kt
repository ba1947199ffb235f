package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for creating a new sellable service.
 *
 * Optional fields left at their defaults are omitted from the encoded output.
 *
 * @property name Service name
 * @property slug Optional URL slug
 * @property description Full service description
 * @property summary Short summary
 * @property price Service price
 * @property isRecurring False = one-time purchase, true = recurring subscription
 * @property recurringInterval Billing interval for subscriptions
 * @property url URL to the service (optional)
 * @property icon Service icon (optional)
 * @property groupType Group type
 * @property category Service category
 * @property isPublic Whether the service is public
 * @property isListed Whether the service is listed
 * @property allowMultiple Whether a customer can hold multiple of this service
 * @property isDefault Whether this is a default service
 * @property allowDescriptionOverride Whether the description may be overridden
 * @property namePt Service name in Portuguese
 * @property summaryPt Summary in Portuguese
 * @property descriptionPt Full description in Portuguese
 * @property termsTitle Terms of service title (optional)
 * @property terms Terms of service content (optional)
 * @property privacy Privacy policy content (optional)
 * @property buyerInputLabel Label for buyer-provided input (optional)
 * @property buyerInputKind Kind of input the buyer provides
 */
@Serializable
data class ServiceCreate(
    val name: String,
    val slug: Patch<String> = Patch.Omit,
    val description: String,
    val summary: String,
    val price: Double,
    @SerialName("is_recurring")
    val isRecurring: Boolean? = null,
    @SerialName("recurring_interval")
    val recurringInterval: Patch<ServiceCreateRecurringInterval> = Patch.Omit,
    val url: Patch<String> = Patch.Omit,
    val icon: Patch<String> = Patch.Omit,
    @SerialName("group_type")
    val groupType: ServiceCreateGroupType? = null,
    val category: Patch<ServiceCreateCategory> = Patch.Omit,
    @SerialName("is_public")
    val isPublic: Boolean? = null,
    @SerialName("is_listed")
    val isListed: Boolean? = null,
    @SerialName("allow_multiple")
    val allowMultiple: Boolean? = null,
    @SerialName("is_default")
    val isDefault: Boolean? = null,
    @SerialName("allow_description_override")
    val allowDescriptionOverride: Boolean? = null,
    @SerialName("name_pt")
    val namePt: Patch<String> = Patch.Omit,
    @SerialName("summary_pt")
    val summaryPt: Patch<String> = Patch.Omit,
    @SerialName("description_pt")
    val descriptionPt: Patch<String> = Patch.Omit,
    @SerialName("terms_title")
    val termsTitle: Patch<String> = Patch.Omit,
    val terms: Patch<String> = Patch.Omit,
    val privacy: Patch<String> = Patch.Omit,
    @SerialName("buyer_input_label")
    val buyerInputLabel: Patch<String> = Patch.Omit,
    @SerialName("buyer_input_kind")
    val buyerInputKind: Patch<ServiceCreateBuyerInputKind> = Patch.Omit,
)
