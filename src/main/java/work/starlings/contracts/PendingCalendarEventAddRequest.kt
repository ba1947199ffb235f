/*
 * Serializable data holder whose JSON key calendar_id maps to calendarId, which defaults to null
 * when omitted.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PendingCalendarEventAddRequest(
    @SerialName("calendar_id")
    val calendarId: String? = null,
)
