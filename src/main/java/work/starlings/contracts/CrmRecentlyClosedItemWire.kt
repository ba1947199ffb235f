/*
 * Carries one recently closed task or issue as a serializable record; snake_case keys map through
 * SerialName, and the optional fields default to null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmRecentlyClosedItemWire(
    val kind: CrmRecentlyClosedKind,
    val id: String,
    val title: String,
    @SerialName("subject_title") val subjectTitle: String? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val issue: CrmIssueWire? = null,
)
