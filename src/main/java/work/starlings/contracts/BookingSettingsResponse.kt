/*
 * Booking settings carried as JSON through kotlinx.serialization, with snake_case keys mapped onto
 * camelCase properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the six properties without defaults is absent; the four nullable ones
 * may be omitted and then become null.
 */
@Serializable
data class BookingSettingsResponse(
    val active: Boolean,
    @SerialName("duration_minutes") val durationMinutes: Long,
    @SerialName("buffer_minutes") val bufferMinutes: Long,
    @SerialName("min_notice_hours") val minNoticeHours: Long,
    @SerialName("max_booking_days") val maxBookingDays: Long,
    @SerialName("slot_step_minutes") val slotStepMinutes: Long,
    val timezone: String? = null,
    @SerialName("weekly_hours") val weeklyHours: BookingWeeklyHours? = null,
    val room: String? = null,
    @SerialName("updated_at") val updatedAt: Long? = null
)
