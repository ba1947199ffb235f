package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Update payload for booking settings.
 */
@Serializable
data class BookingSettingsUpdate(
    val active: Boolean,
    @SerialName("duration_minutes")
    val durationMinutes: Long,
    @SerialName("buffer_minutes")
    val bufferMinutes: Long,
    @SerialName("min_notice_hours")
    val minNoticeHours: Long,
    @SerialName("max_booking_days")
    val maxBookingDays: Long,
    @SerialName("slot_step_minutes")
    val slotStepMinutes: Long,
    val timezone: String,
    @SerialName("weekly_hours")
    val weeklyHours: BookingWeeklyHours,
)
