package work.starlings.android.workspace.calendar

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign
import kotlinx.serialization.Serializable

/**
 * A place the calendar reads the weather for.
 *
 * Coordinates are rounded to two decimal places by [of], half away from zero.
 *
 * @property name Place name.
 * @property latitude Latitude, rounded with [of].
 * @property longitude Longitude, rounded with [of].
 */
@Serializable
data class WeatherPlace(
    val name: String,
    val latitude: Double,
    val longitude: Double,
) {
    companion object {
        /**
         * Builds a place, rounding both coordinates to two decimal places.
         */
        fun of(name: String, latitude: Double, longitude: Double): WeatherPlace =
            WeatherPlace(
                name = name,
                latitude = round2(latitude),
                longitude = round2(longitude),
            )

        private fun round2(value: Double): Double {
            val scale = 100.0
            // Rounding the magnitude and then restoring the sign sends ties away from zero. For
            // example, -0.125 gives -(floor(12.5 + 0.5) / 100) = -0.13, not -0.12. Zero stays zero
            // because its sign is 0.
            return sign(value) * floor(abs(value) * scale + 0.5) / scale
        }
    }
}
