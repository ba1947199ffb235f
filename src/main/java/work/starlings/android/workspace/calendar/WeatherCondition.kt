/*
 * Maps integer weather codes to a symbol name and a string-resource label through one lookup. Only
 * the codes listed in the `when` give a condition; any other code, negative or unlisted, gives
 * null, so callers must handle a missing result.
 */
package work.starlings.android.workspace.calendar

import androidx.annotation.StringRes
import work.starlings.android.R

/** A weather code mapped to a symbol name and a label. */
data class WeatherCondition(val symbol: String, @StringRes val label: Int) {
    companion object {
        /**
         * Each call builds a new value. For example, code(53) matches the 51, 53, 55 branch and
         * returns cloud.drizzle with the drizzle label, while code(52) matches no branch and
         * returns null.
         */
        fun code(code: Int): WeatherCondition? = when (code) {
            0 -> WeatherCondition("sun.max", R.string.cal_weather_clear)
            1 -> WeatherCondition("sun.max", R.string.cal_weather_mainly_clear)
            2 -> WeatherCondition("cloud.sun", R.string.cal_weather_partly_cloudy)
            3 -> WeatherCondition("cloud", R.string.cal_weather_overcast)
            45, 48 -> WeatherCondition("cloud.fog", R.string.cal_weather_fog)
            51, 53, 55 -> WeatherCondition("cloud.drizzle", R.string.cal_weather_drizzle)
            56, 57 -> WeatherCondition("cloud.sleet", R.string.cal_weather_freezing_drizzle)
            61, 63 -> WeatherCondition("cloud.rain", R.string.cal_weather_rain)
            65 -> WeatherCondition("cloud.heavyrain", R.string.cal_weather_heavy_rain)
            // The cloud.sleet symbol here is the same as for 56 and 57; only the label tells
            // freezing rain from freezing drizzle.
            66, 67 -> WeatherCondition("cloud.sleet", R.string.cal_weather_freezing_rain)
            71, 73 -> WeatherCondition("cloud.snow", R.string.cal_weather_snow)
            75 -> WeatherCondition("cloud.snow", R.string.cal_weather_heavy_snow)
            77 -> WeatherCondition("cloud.snow", R.string.cal_weather_snow_grains)
            80, 81 -> WeatherCondition("cloud.sun.rain", R.string.cal_weather_showers)
            // Heavy showers reuse the symbol of code 65, so the symbol alone cannot tell these two
            // cases apart.
            82 -> WeatherCondition("cloud.heavyrain", R.string.cal_weather_heavy_showers)
            85, 86 -> WeatherCondition("cloud.snow", R.string.cal_weather_snow_showers)
            95 -> WeatherCondition("cloud.bolt.rain", R.string.cal_weather_thunderstorm)
            96, 99 -> WeatherCondition("cloud.bolt.rain", R.string.cal_weather_thunderstorm_hail)
            else -> null
        }
    }
}
