package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single contact with its related projects / leads / interactions.
 */
@Serializable
data class CrmContactDetail(
    val id: String,
    val name: String? = null,
    val title: String? = null,
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("organization_name") val organizationName: String? = null,
    val email: String? = null,
    val emails: List<String>,
    val notes: String? = null,
    @SerialName("linkedin_url") val linkedinUrl: String? = null,
    val phone: String? = null,
    val headline: String? = null,
    val location: String? = null,
    @SerialName("connection_count") val connectionCount: String? = null,
    val country: String? = null,
    @SerialName("corporate_email") val corporateEmail: String? = null,
    @SerialName("profile_image_url") val profileImageUrl: String? = null,
    val characteristics: Map<String, Boolean>? = null,
    @SerialName("preferred_language") val preferredLanguage: String? = null,
    @SerialName("signals_outreach_status") val signalsOutreachStatus: String? = null,
    @SerialName("signals_notified_at") val signalsNotifiedAt: String? = null,
    @SerialName("birthday_month") val birthdayMonth: Long? = null,
    @SerialName("birthday_day") val birthdayDay: Long? = null,
    @SerialName("birthday_year") val birthdayYear: Long? = null,
    val futurist: Boolean? = null,
    val corporate: Boolean? = null,
    val academic: Boolean? = null,
    val independent: Boolean? = null,
    val government: Boolean? = null,
    val ngo: Boolean? = null,
    val media: Boolean? = null,
    val intelligence: Boolean? = null,
    @SerialName("merged_from") val mergedFrom: String? = null,
    @SerialName("last_deed_at") val lastDeedAt: String? = null,
    val projects: List<CrmRelatedRow>,
    val leads: List<CrmRelatedRow>,
    val interactions: List<CrmInteraction>,
    @SerialName("met_by") val metBy: List<CrmContactMember>,
)
