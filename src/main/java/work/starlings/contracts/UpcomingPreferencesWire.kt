/*
 * Serializable upcoming preferences whose SerialName annotations map snake_case wire keys onto
 * camelCase properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both counts are Long, so they decode integers up to 64-bit range.
 */
@Serializable data class UpcomingPreferencesWire(
    @SerialName("horizon_days") val horizonDays: Long,
    @SerialName("home_following_rows") val homeFollowingRows: Long,
    @SerialName("show_tomorrow") val showTomorrow: Boolean,
)
