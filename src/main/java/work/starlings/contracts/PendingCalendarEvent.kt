package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A calendar event detected in an incoming message that is still pending.
 */
@Serializable
data class PendingCalendarEvent(
    val id: String,
    val title: String,
    val start: String,
    val end: String,
    @SerialName("all_day") val allDay: Boolean,
    @SerialName("time_zone") val timeZone: String? = null,
    val location: String? = null,
    val notes: String? = null,
    val attendees: List<String>,
    @SerialName("source_subject") val sourceSubject: String? = null,
    @SerialName("source_from") val sourceFrom: String? = null,
    val confidence: Double,
    @SerialName("created_at") val createdAt: Long,
    @SerialName("expires_at") val expiresAt: Long,
)
