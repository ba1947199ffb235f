package work.starlings.android.workspace.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Open-Meteo's daily forecast answer: parallel arrays, one entry a day. */
@Serializable
internal data class OpenMeteoForecast(val daily: Daily) {
    @Serializable
    data class Daily(
        val time: List<String>,
        @SerialName("weather_code") val weatherCode: List<Int?>,
        @SerialName("temperature_2m_max") val high: List<Double?>,
        @SerialName("temperature_2m_min") val low: List<Double?>,
    )
}
