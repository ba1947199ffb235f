/*
 * Serializable request carrying a sentence with its clock and time-zone context; snake_case serial
 * names map onto camelCase properties, and omitted optional fields decode as null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarQuickAddRequest(
    val sentence: String,
    val now: String,
    @SerialName("time_zone")
    val timeZone: String,
    @SerialName("default_duration_minutes")
    val defaultDurationMinutes: Long? = null,
    @SerialName("allow_model")
    val allowModel: Boolean? = null,
)
