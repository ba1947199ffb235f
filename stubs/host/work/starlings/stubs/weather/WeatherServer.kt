// Stand-in for the Open-Meteo weather service (api.open-meteo.com/v1/forecast and
// geocoding-api.open-meteo.com/v1/search), which is outside and can't be called here. The app's
// `starlings.weather` setting points at this server. A forecast is computed from the place and the
// date asked for: a seasonal temperature curve for the latitude, and a day's weather drawn from the
// place and date. Place search reads the machine's tz database (zone1970.tab), which names a city
// with its coordinates for every time zone.
package work.starlings.stubs.weather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class WeatherServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The origin to set as `starlings.weather`. */
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/forecast") { answer(it) { query -> forecast(query) } }
        server.createContext("/v1/search") { answer(it) { query -> search(query) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange, body: (Map<String, String>) -> String?) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, Charsets.UTF_8)
        }
        val json = runCatching { body(query) }.getOrNull()
        val bytes = (json ?: """{"error":true,"reason":"Invalid request"}""").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (json == null) 400 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun forecast(query: Map<String, String>): String {
        val latitude = query.getValue("latitude").toDouble()
        val longitude = query.getValue("longitude").toDouble()
        val zone = ZoneId.of(query["timezone"] ?: "UTC")
        val fahrenheit = query["temperature_unit"] == "fahrenheit"
        val today = LocalDate.now(zone)
        val past = query["past_days"]?.toLong() ?: 0
        val days = (-past until (query["forecast_days"]?.toLong() ?: 7)).map { today.plusDays(it) }
        val weather = days.map { day(latitude, longitude, it) }
        fun temperatures(pick: (Day) -> Double) = buildJsonArray {
            weather.forEach { add(JsonPrimitive(((if (fahrenheit) pick(it) * 9 / 5 + 32 else pick(it)) * 10).roundToInt() / 10.0)) }
        }
        return buildJsonObject {
            put("latitude", latitude)
            put("longitude", longitude)
            put("timezone", zone.id)
            put("daily", buildJsonObject {
                put("time", JsonArray(days.map { JsonPrimitive(it.toString()) }))
                put("weather_code", JsonArray(weather.map { JsonPrimitive(it.code) }))
                put("temperature_2m_max", temperatures { it.high })
                put("temperature_2m_min", temperatures { it.low })
            })
        }.toString()
    }

    private class Day(val code: Int, val high: Double, val low: Double)

    /**
     * A day's weather at a place: the yearly mean falls with latitude and swings with the season
     * (mirrored south of the equator); a value drawn from the place and date shifts the day and
     * picks its sky, with rain turning to snow below freezing.
     */
    private fun day(latitude: Double, longitude: Double, date: LocalDate): Day {
        val season = cos(2 * PI * (date.dayOfYear - 200) / 365.25) * (if (latitude >= 0) 1 else -1)
        val mean = 30 - 0.35 * abs(latitude) + 0.2 * abs(latitude) * season
        val draw = Random(listOf(latitude, longitude, date).hashCode().toLong()).nextDouble()
        val shift = (draw - 0.5) * 6
        val wet = draw > 0.7
        val code = when {
            draw < 0.3 -> 0
            draw < 0.45 -> 1
            draw < 0.6 -> 2
            draw < 0.7 -> 3
            draw < 0.8 -> if (mean < 0) 71 else 61
            draw < 0.88 -> if (mean < 0) 85 else 80
            draw < 0.94 -> 51
            draw < 0.98 -> 45
            else -> 95
        }
        val spread = if (wet) 3.0 else 5.0
        return Day(code, mean + shift + spread, mean + shift / 2 - spread)
    }

    private fun search(query: Map<String, String>): String {
        val name = query.getValue("name").trim().lowercase(Locale.ROOT)
        val count = query["count"]?.toInt() ?: 10
        val hits = places.filter { it.name.lowercase(Locale.ROOT).startsWith(name) }.take(count)
        return buildJsonObject {
            if (hits.isNotEmpty()) {
                put("results", buildJsonArray {
                    hits.forEach { place ->
                        add(buildJsonObject {
                            put("name", place.name)
                            put("latitude", place.latitude)
                            put("longitude", place.longitude)
                            put("country", Locale("", place.country).getDisplayCountry(Locale.ENGLISH))
                            put("admin1", JsonNull)
                            put("timezone", place.zone)
                        })
                    }
                })
            }
        }.toString()
    }

    private class Place(val name: String, val country: String, val latitude: Double, val longitude: Double, val zone: String)

    /** One place per tz database zone: its city, first country code and coordinates. */
    private val places: List<Place> by lazy {
        listOf("zone1970.tab", "zone.tab").map { File("/usr/share/zoneinfo", it) }.firstOrNull { it.isFile }
            ?.readLines().orEmpty()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull { line ->
                val (countries, coordinates, zone) = line.split('\t').takeIf { it.size >= 3 } ?: return@mapNotNull null
                val match = Regex("([+-]\\d+)([+-]\\d+)").matchEntire(coordinates) ?: return@mapNotNull null
                Place(
                    zone.substringAfterLast('/').replace('_', ' '),
                    countries.substringBefore(','),
                    degrees(match.groupValues[1], 2),
                    degrees(match.groupValues[2], 3),
                    zone,
                )
            }
    }

    /** ISO 6709 ±DDMM[SS] (or ±DDDMM[SS] for longitude) as decimal degrees. */
    private fun degrees(text: String, width: Int): Double {
        val digits = text.drop(1)
        val whole = digits.take(width).toDouble()
        val minutes = digits.drop(width).take(2).toDouble()
        val seconds = digits.drop(width + 2).takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0
        val value = whole + minutes / 60 + seconds / 3600
        return (if (text.startsWith("-")) -value else value)
    }

    companion object {
        /** Runs the server on the port given (or any free one) and prints its origin. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = WeatherServer(args.firstOrNull()?.toInt() ?: 0)
            println(server.origin)
        }
    }
}
