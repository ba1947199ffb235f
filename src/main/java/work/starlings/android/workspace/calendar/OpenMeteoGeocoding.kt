package work.starlings.android.workspace.calendar

import kotlinx.serialization.Serializable

/** Open-Meteo's place search answer; no matches leave [results] out. */
@Serializable
internal data class OpenMeteoGeocoding(val results: List<Result>? = null) {
    @Serializable
    data class Result(
        val name: String,
        val admin1: String? = null,
        val country: String? = null,
        val latitude: Double,
        val longitude: Double,
    )
}
