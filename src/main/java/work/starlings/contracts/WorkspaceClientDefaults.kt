package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @property timeZones — Available time zones
 * @property defaultLanguage — Default language, if set
 * @property languagesOffered — Languages offered
 * @property projectGroupName — Project group name, if set
 */
@Serializable
data class WorkspaceClientDefaults(
    @SerialName("time_zones")
    val timeZones: List<WorkspaceClientDefaultsTimeZonesItem>,
    @SerialName("default_language")
    val defaultLanguage: WorkspaceClientDefaultsDefaultLanguage? = null,
    @SerialName("languages_offered")
    val languagesOffered: List<WorkspaceClientDefaultsLanguagesOfferedItem>,
    @SerialName("project_group_name")
    val projectGroupName: String? = null,
)
