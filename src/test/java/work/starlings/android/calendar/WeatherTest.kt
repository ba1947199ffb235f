/*
 * Tests WeatherForecasts against a local WeatherServer whose origin goes into the
 * "starlings.weather" system property before any lookup. The first test searches for a place and
 * reads its forecast. It then closes the server and checks the failure paths, including the
 * forecast kept for a place already read. The second test gives decodeForecast a literal JSON body
 * and needs no server.
 */
package work.starlings.android.calendar

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import work.starlings.android.workspace.calendar.WeatherForecasts
import work.starlings.android.workspace.calendar.WeatherLookup
import work.starlings.android.workspace.calendar.WeatherPlace
import work.starlings.stubs.weather.WeatherServer

/** Weather on the day heads: a place searched, its forecast read, the last forecast kept when the service fails. */
class WeatherTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own server and sets the
     * property to that server's origin.
     */
    private val server = WeatherServer().also { System.setProperty("starlings.weather", it.origin) }

    /**
     * Clears the property after the server is closed, so no later test keeps pointing at a dead
     * origin.
     */
    @After fun stop() {
        server.close()
        System.clearProperty("starlings.weather")
    }

    @Test fun aSearchedPlaceGetsItsDaysAndKeepsThemWhenTheServiceFails() = runBlocking {
        val place = (WeatherForecasts.search("Lisb") as WeatherLookup.Matches).places.first()
        assertEquals("Lisbon, Portugal", place.name)
        // A blank query gives an empty Matches, not a failure.
        assertEquals(WeatherLookup.Matches(emptyList()), WeatherForecasts.search("  "))
        val first = WeatherForecasts.forecast(place, "Europe/Lisbon", "celsius")
        assertNull(first.failure)
        // The day map holds PAST_DAYS plus FORECAST_DAYS entries.
        assertEquals(WeatherForecasts.PAST_DAYS + WeatherForecasts.FORECAST_DAYS, first.days.size)
        assertTrue(first.days.values.all { it.high >= it.low })
        // Every request from here on fails, which sets up the failure checks below.
        server.close()
        // Another place has nothing kept; the same place keeps its days within the half hour.
        val elsewhere = WeatherForecasts.forecast(WeatherPlace.of("Oslo", 59.91, 10.75), "Europe/Oslo", "celsius")
        assertNotNull(elsewhere.failure)
        assertTrue(elsewhere.days.isEmpty())
        assertEquals(first.days, WeatherForecasts.forecast(place, "Europe/Lisbon", "celsius").days)
        // A search that can't reach the service reports Unreachable instead of an empty Matches.
        assertTrue(WeatherForecasts.search("Oslo") is WeatherLookup.Unreachable)
    }

    @Test fun daysWithoutACodeOrTemperatureAreDroppedAndTemperaturesRoundAwayFromZero() {
        // The second day has a null weather code and the third has code 999; only the first day
        // survives decoding.
        val body = """{"daily":{"time":["2026-01-01","2026-01-02","2026-01-03"],"weather_code":[0,null,999],
            |"temperature_2m_max":[2.5,3.0,4.0],"temperature_2m_min":[-2.5,1.0,1.0]}}""".trimMargin()
        val days = WeatherForecasts.decodeForecast(body)
        assertEquals(listOf("2026-01-01"), days.keys.toList())
        // 2.5 rounds to 3 and -2.5 to -3, away from zero, where Math.round would give -2.
        assertEquals("3°/-3°", days.getValue("2026-01-01").summary)
    }
}
