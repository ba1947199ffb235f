package work.starlings.android.workspace.calendar

import kotlinx.serialization.json.Json

/**
 * How the calendar reads — and whether it reads at all — its weather, decoded from the workspace
 * preferences.
 */
object WeatherPreferences {

    /** The place, as [WeatherPlace] JSON. */
    const val KEY_PLACE = "meet.calendar.weatherPlace"

    /** Whether the weather is shown at all. Absent is on. */
    const val KEY_SHOWS = "meet.calendar.showsWeather"

    /**
     * Unknown keys are ignored, so stored place JSON that carries extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A stored value that is not a Boolean reads as on, the same as an absent one.
     */
    fun showsWeather(values: Map<String, Any?>): Boolean =
        values[KEY_SHOWS] as? Boolean ?: true

    /**
     * The place to read, or null when there is none.
     *
     * A stored value that cannot be decoded reads as null rather than as an error.
     */
    fun place(values: Map<String, Any?>): WeatherPlace? {
        // A non-string value reads as no place, the same as an absent one.
        val raw = values[KEY_PLACE] as? String ?: return null
        return runCatching { json.decodeFromString(WeatherPlace.serializer(), raw) }.getOrNull()
    }

    /** Encodes a place as JSON; the inverse of [place]. */
    fun encode(place: WeatherPlace): String = json.encodeToString(WeatherPlace.serializer(), place)

    /**
     * The place that should actually be read, or null when the weather is hidden or no place is
     * stored.
     */
    fun activePlace(values: Map<String, Any?>): WeatherPlace? =
        if (showsWeather(values)) place(values) else null
}
