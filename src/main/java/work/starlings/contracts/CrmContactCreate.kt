package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Input shape for creating a CRM contact. Fields left as Patch.Omit or null
// are not written when encoding.

@Serializable
data class CrmContactCreate(
    val name: String,
    val title: Patch<String> = Patch.Omit,
    @SerialName("organization_id") val organizationId: Patch<String> = Patch.Omit,
    val emails: List<String>? = null,
    val notes: Patch<String> = Patch.Omit,
    @SerialName("linkedin_url") val linkedinUrl: Patch<String> = Patch.Omit,
    val phone: Patch<String> = Patch.Omit,
    val headline: Patch<String> = Patch.Omit,
    val location: Patch<String> = Patch.Omit,
    @SerialName("connection_count") val connectionCount: Patch<String> = Patch.Omit,
    val country: Patch<String> = Patch.Omit,
    @SerialName("corporate_email") val corporateEmail: Patch<String> = Patch.Omit,
    @SerialName("profile_image_url") val profileImageUrl: Patch<String> = Patch.Omit,
    val characteristics: Patch<Map<String, Boolean>> = Patch.Omit,
    @SerialName("preferred_language") val preferredLanguage: String? = null,
    @SerialName("signals_outreach_status") val signalsOutreachStatus: Patch<String> = Patch.Omit,
    @SerialName("signals_notified_at") val signalsNotifiedAt: Patch<String> = Patch.Omit,
    @SerialName("birthday_month") val birthdayMonth: Patch<Long> = Patch.Omit,
    @SerialName("birthday_day") val birthdayDay: Patch<Long> = Patch.Omit,
    @SerialName("birthday_year") val birthdayYear: Patch<Long> = Patch.Omit,
    val futurist: Boolean? = null,
    val corporate: Boolean? = null,
    val academic: Boolean? = null,
    val independent: Boolean? = null,
    val government: Boolean? = null,
    val ngo: Boolean? = null,
    val media: Boolean? = null,
    val intelligence: Boolean? = null,
    @SerialName("source_key") val sourceKey: String? = null,
)
