package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A Granola note row: id, metadata and import state.
@Serializable
data class GranolaNoteRow(
    val id: String,
    val title: String? = null,
    @SerialName("started_at") val startedAt: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("owner_email") val ownerEmail: String? = null,
    val attendees: List<MeetingAttendee>,
    @SerialName("web_url") val webUrl: String? = null,
    val imported: GranolaImportedRecord? = null,
)
