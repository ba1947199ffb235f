package work.starlings.android.workspace.calendar

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches and decodes Open-Meteo daily forecasts and place searches, rounding temperatures
 * half-away-from-zero and keeping a single in-memory forecast cache that is still returned
 * for the same place when a refresh fails.
 *
 * A day is kept only when it has a known weather code and both temperatures.
 */
internal object WeatherForecasts {

    /** Days of forecast requested. */
    const val FORECAST_DAYS = 16

    /** Past days included in the forecast. */
    const val PAST_DAYS = 5

    private const val CACHE_TTL_MS = 30 * 60 * 1000L

    /**
     * Fields the models do not declare are ignored rather than failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /** The one remembered forecast: which place it was for, when it arrived, and its days. */
    private var cache: Triple<WeatherPlace, Long, Map<String, DailyForecast>>? = null

    /**
     * Open-Meteo's [host], or the weather server that the `starlings.weather` setting names
     * (an origin such as http://127.0.0.1:8090), which then answers both paths.
     */
    private fun base(host: String): HttpUrl.Builder =
        System.getProperty("starlings.weather")?.toHttpUrlOrNull()?.newBuilder()
            ?: HttpUrl.Builder().scheme("https").host(host)

    /** The forecast URL for [place]. */
    fun forecastUrl(place: WeatherPlace, zoneId: String, unit: String): HttpUrl =
        base("api.open-meteo.com")
            .addPathSegments("v1/forecast")
            .addQueryParameter("latitude", place.latitude.toString())
            .addQueryParameter("longitude", place.longitude.toString())
            .addQueryParameter("daily", "weather_code,temperature_2m_max,temperature_2m_min")
            .addQueryParameter("timezone", zoneId)
            .addQueryParameter("temperature_unit", unit)
            .addQueryParameter("past_days", PAST_DAYS.toString())
            .addQueryParameter("forecast_days", FORECAST_DAYS.toString())
            .build()

    fun searchUrl(query: String): HttpUrl? {
        val trimmed = query.trim()
        // A blank query sends no request.
        if (trimmed.isEmpty()) return null
        return base("geocoding-api.open-meteo.com")
            .addPathSegments("v1/search")
            .addQueryParameter("name", trimmed)
            .addQueryParameter("count", "5")
            .addQueryParameter("format", "json")
            .build()
    }

    /** A place's label: `city, admin1, country`, dropping a part that repeats the city. */
    fun displayName(name: String, region: String?, country: String?): String {
        val parts = mutableListOf(name)
        // Region and country are each compared only with the name, e.g. ("Monaco", null, "Monaco")
        // gives "Monaco".
        if (!region.isNullOrEmpty() && !region.equals(name, ignoreCase = true)) parts.add(region)
        if (!country.isNullOrEmpty() && !country.equals(name, ignoreCase = true)) {
            parts.add(country)
        }
        return parts.joinToString(", ")
    }

    /**
     * Turn a forecast response into days keyed by their Open-Meteo date string, rounding each
     * temperature half-away-from-zero.
     */
    fun decode(response: OpenMeteoForecast): Map<String, DailyForecast> {
        val daily = response.daily
        val result = mutableMapOf<String, DailyForecast>()
        // The daily arrays are matched by index; a day whose code or temperature is missing or
        // null is skipped rather than failing the whole response.
        for ((index, iso) in daily.time.withIndex()) {
            val code = daily.weatherCode.getOrNull(index) ?: continue
            val high = daily.high.getOrNull(index) ?: continue
            val low = daily.low.getOrNull(index) ?: continue
            // An unknown weather code also drops the day.
            val condition = WeatherCondition.code(code) ?: continue
            result[iso] = DailyForecast(
                day = iso,
                condition = condition,
                high = roundHalfAway(high),
                low = roundHalfAway(low),
            )
        }
        return result
    }

    fun decodeForecast(body: String): Map<String, DailyForecast> =
        decode(json.decodeFromString(OpenMeteoForecast.serializer(), body))

    fun decodeSearch(body: String): List<WeatherPlace> =
        json.decodeFromString(OpenMeteoGeocoding.serializer(), body).results.orEmpty().map { hit ->
            WeatherPlace.of(
                displayName(hit.name, hit.admin1, hit.country),
                hit.latitude,
                hit.longitude,
            )
        }

    /**
     * The forecast for a place, preferring an in-memory cache less than 30 minutes old. The
     * request is tried twice; if both attempts fail, the cached days for the same place (or
     * none) are returned together with the last failure.
     */
    suspend fun forecast(place: WeatherPlace, zoneId: String, unit: String): WeatherOutcome {
        val now = System.currentTimeMillis()
        // Read once into a local so the check and the returned days come from the same snapshot.
        val fresh = cache
        if (fresh != null && fresh.first == place && now - fresh.second < CACHE_TTL_MS) {
            return WeatherOutcome(days = fresh.third, failure = null)
        }
        var lastFailure: String? = null
        // Two attempts with no delay between them; each can take up to the 20-second call timeout.
        repeat(2) {
            try {
                val days = decodeForecast(get(forecastUrl(place, zoneId, unit)))
                // The time is read after the response arrives, so the 30 minutes count from
                // arrival, not from the start of the call.
                cache = Triple(place, System.currentTimeMillis(), days)
                return WeatherOutcome(days = days, failure = null)
            } catch (cancelled: CancellationException) {
                // Rethrow so a cancelled coroutine stops here instead of being caught below as a
                // failure and retried.
                throw cancelled
            } catch (e: Exception) {
                lastFailure = e.toString()
            }
        }
        // On failure, the cached days are returned even past the 30-minute limit, but only for the
        // same place; another place gets an empty map.
        val days = cache?.takeIf { it.first == place }?.third.orEmpty()
        return WeatherOutcome(days = days, failure = lastFailure)
    }

    /** Resolve a query into places; an empty or whitespace query is no matches. */
    suspend fun search(query: String): WeatherLookup {
        val url = searchUrl(query) ?: return WeatherLookup.Matches(emptyList())
        return try {
            WeatherLookup.Matches(decodeSearch(get(url)))
        } catch (cancelled: CancellationException) {
            // Rethrow so cancellation is not reported as Unreachable.
            throw cancelled
        } catch (e: Exception) {
            WeatherLookup.Unreachable(e.toString())
        }
    }

    /** Round a temperature half away from zero, so `2.5` becomes `3` and `-2.5` becomes `-3`. */
    private fun roundHalfAway(value: Double): Int =
        (Math.signum(value) * Math.floor(Math.abs(value) + 0.5)).roundToInt()

    private suspend fun get(url: HttpUrl): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).get().build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                // A missing body is thrown, so callers report it like any other failed request.
                response.body?.string() ?: error("no body")
            }
        }
}
