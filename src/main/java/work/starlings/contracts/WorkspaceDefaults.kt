/*
 * Holds a workspace's default settings as a kotlinx.serialization data class, mapping each
 * snake_case JSON key to a Kotlin property.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the properties with a null default may be left out of the input; if the time_zones,
 * languages_offered, contact_email or privacy_email key is missing, decoding throws a
 * missing-field error.
 */
@Serializable
data class WorkspaceDefaults(
    @SerialName("time_zones")
    val timeZones: List<WorkspaceDefaultsTimeZonesItem>,
    @SerialName("default_language")
    val defaultLanguage: WorkspaceDefaultsDefaultLanguage? = null,
    @SerialName("languages_offered")
    val languagesOffered: List<WorkspaceDefaultsLanguagesOfferedItem>,
    @SerialName("contact_email")
    val contactEmail: String,
    @SerialName("privacy_email")
    val privacyEmail: String,
    @SerialName("ai_filing_persona")
    val aiFilingPersona: String? = null,
    @SerialName("project_group_name")
    val projectGroupName: String? = null,
    @SerialName("public_events_feed")
    val publicEventsFeed: String? = null,
    @SerialName("booking_slot_minutes")
    val bookingSlotMinutes: Long? = null,
)
