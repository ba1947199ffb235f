package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Partial update of the workspace defaults.
 *
 * Patch fields default to [Patch.Omit], which tells an omitted field apart
 * from one that is sent; an omitted Patch field is left out of the encoded
 * output. The list and string fields default to `null` and are left out
 * when `null`.
 */
@Serializable
data class WorkspaceDefaultsUpdate(
    @SerialName("time_zones") val timeZones: List<WorkspaceDefaultsUpdateTimeZonesItem>? = null,
    @SerialName("default_language") val defaultLanguage: Patch<WorkspaceDefaultsUpdateDefaultLanguage> = Patch.Omit,
    @SerialName("languages_offered") val languagesOffered: List<WorkspaceDefaultsUpdateLanguagesOfferedItem>? = null,
    @SerialName("contact_email") val contactEmail: String? = null,
    @SerialName("privacy_email") val privacyEmail: String? = null,
    @SerialName("ai_filing_persona") val aiFilingPersona: Patch<String> = Patch.Omit,
    @SerialName("project_group_name") val projectGroupName: Patch<String> = Patch.Omit,
    @SerialName("public_events_feed") val publicEventsFeed: Patch<String> = Patch.Omit,
    @SerialName("booking_slot_minutes") val bookingSlotMinutes: Patch<Long> = Patch.Omit,
)
