package work.starlings.android.workspace.calendar

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalendarLayout
import work.starlings.android.CalendarValues
import work.starlings.android.OwnerAccount
import work.starlings.android.Workspaces
import work.starlings.contracts.CalendarAccount

/**
 * Calendar state for the signed-in account: the layout and display settings,
 * device calendar access, weather, layers and the loaded calendars and events.
 */
class CalendarStore(
    private val context: Context,
    internal val account: OwnerAccount,
    private val scope: CoroutineScope,
) {
    /**
     * 0 means the calendar list has not been fetched yet.
     */
    private var calendarListAt = 0L
    private var loadJob: Job? = null
    private var weatherJob: Job? = null
    private var zonesRead = false

    private val defaults = context.getSharedPreferences("calendar", Context.MODE_PRIVATE)

    // Lower-cased hosts of the workspace's own origins and link hosts.
    private val ownHosts: List<String> = run {
        // Read once, when the store is built, so a later change of active workspace is not seen
        // here.
        val ws = Workspaces.active
        // Origins that fail to parse or have no host are dropped, and duplicates collapse to one
        // entry.
        listOf(ws.webOrigin, ws.publicOrigin)
            .plus(ws.linkHosts ?: emptyList())
            .mapNotNull { runCatching { URI(it).host?.lowercase() }.getOrNull() }
            .distinct()
    }

    // ── Layout ───────────────────────────────────────────────────────────────
    var layout by mutableStateOf(
        CalendarLayout.of(defaults.getString(MODE_KEY, null))
            ?: CalendarDisplay.openingLayout(defaults.all, CalendarDisplay.isTablet(context)),
    )
        private set

    // ── Display ──────────────────────────────────────────────────────────────
    var display by mutableStateOf(CalendarDisplay.read(defaults.all))
        private set

    // ── Working zones ────────────────────────────────────────────────────────
    private var zoneShortlist by mutableStateOf<List<String>>(CalendarWorkspaceZones.cached(defaults))

    val offeredZones: List<CalendarValues.ScheduleZone>
        get() = CalendarSchedule.offered(zoneShortlist)

    var googleAccounts by mutableStateOf<List<CalendarAccount>>(emptyList())
        private set

    var subscriptionError by mutableStateOf<String?>(null)
        private set

    // ── Device access ────────────────────────────────────────────────────────
    private val device = DeviceCalendars(context)

    /** Whether device calendars are read alongside the account's calendars. */
    var includesLocalCalendars by mutableStateOf(
        defaults.getBoolean(INCLUDES_LOCAL_KEY, false),
    )
        private set

    /** Whether Android holds the calendar grants. */
    var deviceAccess by mutableStateOf(readDeviceAccess())
        private set

    /**
     * Persisted, so the write-access request is remembered across launches.
     */
    private var deviceWriteAsked by mutableStateOf(defaults.getBoolean(DEVICE_WRITE_ASKED_KEY, false))

    // ── Weather ──────────────────────────────────────────────────────────────
    var weather by mutableStateOf<Map<String, DailyForecast>>(emptyMap())
        private set
    var weatherFailure by mutableStateOf<String?>(null)
        private set
    var showsWeather by mutableStateOf(WeatherPreferences.showsWeather(defaults.all))
        private set
    var weatherPlace by mutableStateOf(WeatherPreferences.place(defaults.all))
        private set

    // Follows preference changes made elsewhere: weather keys refresh the weather,
    // display keys re-read the display, and device calendar keys reload.
    private val preferenceWatch = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "meet.calendar.showsWeather" || key == "meet.calendar.weatherPlace") {
            refreshWeather()
        } else if (key != null && key in CalendarDisplay.KEYS) {
            display = CalendarDisplay.read(defaults.all)
        } else if (key == INCLUDES_LOCAL_KEY || key == DEVICE_ASKED_KEY) {
            val includes = defaults.getBoolean(INCLUDES_LOCAL_KEY, false)
            val access = readDeviceAccess()
            // Reloads only on a real change. The held events are cleared first so the reload
            // cannot reuse events read with the old device setting.
            if (includes != includesLocalCalendars || access != deviceAccess) {
                includesLocalCalendars = includes
                deviceAccess = access
                held.clear()
                reload(true)
            }
        }
    }

    init {
        // SharedPreferences keeps its listeners only weakly, so the listener lives in a field for
        // as long as this store does. It is registered here, after preferenceWatch is declared,
        // because initializers run in order.
        defaults.registerOnSharedPreferenceChangeListener(preferenceWatch)
    }

    fun updateDisplay(next: CalendarDisplay) {
        // Compared before display is replaced, since it has to see the old settings.
        val refetch = next.showsDeclined != display.showsDeclined ||
            next.showsHidden != display.showsHidden
        display = next
        val editor = defaults.edit()
        for ((key, value) in next.entries()) {
            when (value) {
                // A null value removes the key, so the next read falls back to the default rather
                // than to a stale saved value.
                null -> editor.remove(key)
                is Int -> editor.putInt(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is String -> editor.putString(key, value)
            }
        }
        // apply() writes in the background, but display is already updated above, so the screen
        // does not wait on disk.
        editor.apply()
        // Only decline/hide change what the read returns, so only they refetch.
        if (refetch) {
            reload()
        }
    }

    /** Live preview while a pinch runs. */
    fun previewHourHeight(height: Float) {
        // Changes only the in-memory display. Nothing is saved and nothing is reloaded until the
        // pinch ends through zoomHours.
        display = display.withHourHeight(height)
    }

    fun zoomHours(factor: Float) {
        // Scales the current height, for example 60 × 1.5 gives 90. Saving goes through
        // updateDisplay, which does not refetch because only the height changed.
        updateDisplay(display.withHourHeight(display.hourHeight * factor))
    }

    /**
     * Saves [next] as this platform's opening layout, writes the shared
     * `defaultView` as its shared counterpart, and switches to it.
     */
    fun setDefaultLayout(next: CalendarLayout) {
        // Both defaults are written in one edit, so they are applied together before the switch.
        defaults.edit()
            .putString("meet.calendar.mobileDefaultView", next.wire)
            .putString("meet.calendar.defaultView", CalendarDisplay.sharedView(next))
            .apply()
        choose(next)
    }

    /** The mobile default layout. */
    val defaultLayout: CalendarLayout
        get() = CalendarDisplay.openingLayout(defaults.all, CalendarDisplay.isTablet(context))

    // ── Data ─────────────────────────────────────────────────────────────────
    var anchor by mutableStateOf(LocalDate.now())
        private set

    var calendars by mutableStateOf<List<CalCalendar>>(emptyList())
        private set
    var events by mutableStateOf<List<CalEvent>>(emptyList())
        private set

    /**
     * Null means not known yet, as distinct from false.
     */
    var googleConnected by mutableStateOf<Boolean?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set

    /** Set when the calendar could not be loaded at all, as opposed to loading nothing. */
    var loadFailure by mutableStateOf<String?>(null)
        private set

    var errorMessage by mutableStateOf<String?>(null)

    // ── Layers ───────────────────────────────────────────────────────────────
    var hiddenLayers by mutableStateOf(
        defaults.getStringSet(LAYERS_KEY, null).orEmpty()
            .mapNotNull { CalendarLayerKind.of(it) }.toSet(),
    )
        private set

    private var layerItems by mutableStateOf<List<CalendarLayerItem>>(emptyList())

    // The visible layer items split against the loaded events.
    private val mirror: CalendarLayers.MirrorSplit
        get() = CalendarLayers.splitMirrored(
            layerItems.filter { !hiddenLayers.contains(it.kind) },
            events,
        )

    var room by mutableStateOf<Resource?>(null)
        private set

    var writeChoice by mutableStateOf(defaults.getString(WRITE_KEY, null))
        private set

    var allCalendars by mutableStateOf<List<CalCalendar>>(emptyList())
        private set

    private var preferences by mutableStateOf<CalendarPreferences?>(null)

    private val held = HashMap<String, List<CalEvent>>()
    private val heldLayers = HashMap<String, List<CalendarLayerItem>>()

    // ── Week start ───────────────────────────────────────────────────────────
    /** The local zone events are read and laid out in. */
    val zone: ZoneId get() = ZoneId.systemDefault()

    /** The first day of the week for the user's locale. */
    val firstDayOfWeek: DayOfWeek
        get() = WeekFields.of(Locale.getDefault()).firstDayOfWeek

    companion object {
        private const val DEVICE_ASKED_KEY = "meet.calendar.deviceAccessAsked"
        private const val DEVICE_WRITE_ASKED_KEY = "meet.calendar.deviceWriteAsked"
        private const val INCLUDES_LOCAL_KEY = "meet.calendar.includesLocalCalendars"
        private const val LAYERS_KEY = "meet.calendar.hiddenLayers"
        /**
         * Ten minutes: 600,000 ms.
         */
        private const val LIST_TTL_MS = 600_000L
        private const val MODE_KEY = "meet.calendar.mobileMode"
        private const val MOVE = "That calendar is read-only"
        private const val SEEN_LOCAL_KEY = "meet.calendar.seenLocalKeys"
        const val SUBSCRIBED = "Subscribed"
        private const val WRITE_KEY = "meet.calendar.writeCalendarID"

        private val ISO: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)
    }
}
