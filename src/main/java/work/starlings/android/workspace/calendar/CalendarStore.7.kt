package work.starlings.android.workspace.calendar

import android.content.Context
import android.content.SharedPreferences
import android.icu.util.LocaleData
import android.icu.util.ULocale
import androidx.annotation.VisibleForTesting
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalSource
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.GoogleCalendarListEntry
import work.starlings.contracts.GoogleCalendarListResponse

@Suppress("LongParameterList", "SwallowedException", "TooManyFunctions")
class CalendarStore @VisibleForTesting internal constructor(
    internal val context: Context,
    internal val account: OwnerAccount,
    private val scope: CoroutineScope,
    internal val defaults: SharedPreferences,
    private val ownHosts: List<String>,
    internal val device: DeviceCalendars,
) {
    private var weatherJob: Job? = null

    /** The phone's own events over the given range, from the listed device
     *  calendars, each marked demoted when its key is in [demoted]. */
    private suspend fun deviceEvents(
        from: Instant,
        to: Instant,
        listed: List<CalCalendar>,
        demoted: Set<String>,
    ): List<CalEvent> {
        val visible = listed.filter { it.source == CalSource.DEVICE }
        // With no device calendars listed, the device query is skipped.
        if (visible.isEmpty()) return emptyList()
        val fromMillis = from.toEpochMilli()
        val toMillis = to.toEpochMilli()
        val events = device.events(fromMillis, toMillis, visible, ownHosts, zone)
        // The demoted flag is always replaced from the set, whatever the event carried before.
        return events.map { it.copy(demoted = it.demotionKey in demoted) }
    }

    /**
     * Rereads the stored weather settings and reloads the forecast for the
     * active place; with no active place the forecast is cleared.
     */
    fun refreshWeather() {
        // Cancel any earlier load first, so an older forecast cannot land after this one and
        // overwrite it.
        weatherJob?.cancel()
        // One snapshot of the stored settings, so the switch, the place and the active place all
        // come from the same read.
        val contents = defaults.all
        setShowsWeather(WeatherPreferences.showsWeather(contents))
        val place = WeatherPreferences.place(contents)
        setWeatherPlace(place)
        val chosen = WeatherPreferences.activePlace(contents)
        // With no active place, both the forecast and any earlier failure are cleared and no load
        // is started.
        if (chosen == null) {
            setWeather(emptyMap())
            setWeatherFailure(null)
            return
        }
        weatherJob = scope.launch { refreshWeatherCoroutine(chosen, this) }
    }

    /** Switches the weather on or off and refreshes it. */
    fun showWeather(on: Boolean) {
        // apply() updates the in-memory preferences at once, so the refresh below already reads
        // the new value even though the disk write is still pending.
        defaults.edit().putBoolean(SHOWS_WEATHER, on).apply()
        refreshWeather()
    }

    /**
     * Stores the place weather is for, or with `null` forgets it, and
     * refreshes the weather.
     */
    fun chooseWeatherPlace(place: WeatherPlace?) {
        val editor = defaults.edit()
        if (place == null) editor.remove(WEATHER_PLACE) else editor.putString(
            WEATHER_PLACE, WeatherPreferences.encode(place)
        )
        // As above, the refresh sees this change before it reaches disk.
        editor.apply()
        refreshWeather()
    }

    /** The unit forecasts use, from the locale's measurement system. */
    @VisibleForTesting
    internal fun temperatureUnit(): String =
        if (LocaleData.getMeasurementSystem(
                ULocale.getDefault()
            ) == LocaleData.MeasurementSystem.US
        ) "fahrenheit" else "celsius"

    /** The calendars that come from subscriptions. */
    val upcomingSubscriptions: List<CalCalendar>
        get() = calendars.filter { it.source == CalSource.SUBSCRIPTION }

    /** The subscriptions the person keeps out of Upcoming. */
    val upcomingExcludedSubscriptionIds: Set<String>
        get() = preferences?.upcomingExcludedSubscriptionIds.orEmpty().toSet()

    /**
     * The account's calendar list entries for the Google calendars already
     * loaded.
     *
     * Empty when Google is not connected; null when the list could not be
     * read, in which case the error message is set.
     */
    suspend fun upcomingGoogleEntries(): List<GoogleCalendarListEntry>? {
        // An unknown connection state (null) counts as not connected and gives an empty list, not
        // null.
        if (googleConnected != true) return emptyList()
        // Raw ids of the Google calendars already loaded.
        val cached = calendars
            .filter { it.source == CalSource.GOOGLE }
            .map { it.rawId }
            .toSet()
        return try {
            (account.client.call(CalendarExtraRoutes.calendars)
                as GoogleCalendarListResponse).calendars.filter { it.id in cached }
        } catch (error: CancellationException) {
            // Cancellation is rethrown, not reported, so a cancelled caller never sees an error
            // message or a null result.
            throw error
        } catch (error: StarlingsApiError) {
            // Only API errors become null; any other failure, including an unexpected response
            // type, propagates to the caller.
            setErrorMessage(error.sentence)
            null
        }
    }

    /**
     * Stores the person's Upcoming choices: the selected source calendars and
     * the excluded subscriptions; whether it worked.
     */
    suspend fun saveUpcoming(
        selected: List<String>,
        excluded: Set<String>,
    ): Boolean =
        perform {
            account.client.call(
                CalendarExtraRoutes.updatePreferences(
                    upcomingSourceCalendarIds = selected,
                    upcomingExcludedSubscriptionIds = excluded.toList(),
                ),
            )
        }

    /**
     * Makes [calendar] the one new events go to, if it can be a write target.
     * The choice is kept in the phone's preferences.
     */
    fun setDefaultWriteCalendar(calendar: CalCalendar) {
        // A calendar that cannot take writes is ignored without notice; the stored choice stays as
        // it was.
        if (!calendar.canBeWriteTarget) return
        defaults.edit().putString(WRITE_CALENDAR, calendar.id).apply()
        setWriteChoice(calendar.id)
    }

    /** The non-primary Google accounts, by email to id. */
    val removableAccounts: Map<String, String>
        get() = googleAccounts.filter { !it.primary }.associate { it.email to it.id }

    /** Subscribes to the feed at [url]; whether it worked. */
    suspend fun subscribe(url: String): Boolean {
        val trimmed = url.trim()
        // A blank or whitespace-only URL fails without calling the server.
        if (trimmed.isEmpty()) return false
        var label = ""
        // The label stays empty when the call fails; it is only read after success.
        val done = perform { label = account.client.call(CalendarExtraRoutes.subscribe(trimmed)).label }
        if (done) notice(context.getString(R.string.cal_subscribed_to, label))
        return done
    }

    /** Removes the subscription [calendar]; whether it worked. */
    suspend fun unsubscribe(calendar: CalCalendar): Boolean {
        val done = perform {
            account.client.call(CalendarExtraRoutes.removeSubscription(calendar.rawId))
        }
        if (done) notice(context.getString(R.string.cal_unsubscribed_from, calendar.title))
        return done
    }

    companion object {
        private const val SHOWS_WEATHER = "meet.calendar.showsWeather"

        // The chosen weather place, encoded.
        private const val WEATHER_PLACE = "meet.calendar.weatherPlace"

        // The one calendar new events go to.
        private const val WRITE_CALENDAR = "meet.calendar.writeCalendarID"
    }
}
