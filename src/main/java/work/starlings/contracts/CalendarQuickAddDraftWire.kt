package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The event a quick-add sentence describes. start and end are event-wall values without a zone (a
 * date-time, or a bare day when allDay, the end day exclusive); confidence 0 means no date was found.
 */
@Serializable
data class CalendarQuickAddDraftWire(
    val title: String,
    val start: String? = null,
    val end: String? = null,
    @SerialName("all_day") val allDay: Boolean = false,
    val location: String? = null,
    val invitees: List<String> = emptyList(),
    val confidence: Double = 0.0,
)
