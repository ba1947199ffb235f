package work.starlings.android.workspace.calendar

import android.content.Context
import android.content.SharedPreferences
import android.icu.util.LocaleData
import android.icu.util.ULocale
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.HashMap
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalGroup
import work.starlings.android.CalSource
import work.starlings.android.CalendarColors
import work.starlings.android.CalendarDates
import work.starlings.android.CalendarKeys
import work.starlings.android.CalendarLayout
import work.starlings.android.CalendarMerge
import work.starlings.android.CalendarValues
import work.starlings.android.MeetingPlatforms
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.Rsvp
import work.starlings.android.Workspaces
import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.api.TeamRoutes
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.toast
import work.starlings.android.workspace.home.roomLink
import work.starlings.contracts.CalendarAccount
import work.starlings.contracts.CalendarBookingMintRequest
import work.starlings.contracts.CalendarEventCreateRequest
import work.starlings.contracts.CalendarEventDeleteRequest
import work.starlings.contracts.CalendarEventRespondRequest
import work.starlings.contracts.CalendarEventSubject
import work.starlings.contracts.CalendarFreeBusyPerson
import work.starlings.contracts.CalendarFreeBusyRequest
import work.starlings.contracts.CalendarPreferencesResponse
import work.starlings.contracts.CalendarPreferencesUpdate
import work.starlings.contracts.CalendarQuickAddRequest
import work.starlings.contracts.CalendarQuickAddResponseSource
import work.starlings.contracts.CrmContact
import work.starlings.contracts.CrmContactsQuery
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.GoogleCalendarListEntry
import work.starlings.contracts.OwnerRoomConfiguration
import work.starlings.contracts.Patch
import work.starlings.contracts.PeerKindValue

/**
 * Calendar state for the signed-in account: the layout and display settings,
 * device calendar access, weather, layers and the loaded calendars and events.
 */
class CalendarStore(
    internal val context: Context,
    internal val account: OwnerAccount,
    private val scope: CoroutineScope,
) {
    /**
     * 0 means the calendar list has not been fetched yet.
     */
    internal var calendarListAt = 0L
    private var loadJob: Job? = null
    private var weatherJob: Job? = null
    internal var zonesRead = false

    internal val defaults = context.getSharedPreferences("calendar", Context.MODE_PRIVATE)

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
    internal var zoneShortlist by mutableStateOf<List<String>?>(CalendarWorkspaceZones.cached(defaults))

    val offeredZones: List<CalendarValues.ScheduleZone>
        get() = CalendarSchedule.offered(zoneShortlist)

    var googleAccounts by mutableStateOf<List<CalendarAccount>>(emptyList())
        private set

    var subscriptionError by mutableStateOf<String?>(null)
        internal set

    // ── Device access ────────────────────────────────────────────────────────
    internal val device = DeviceCalendars(context)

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
        internal set
    var weatherFailure by mutableStateOf<String?>(null)
        internal set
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
        chosenDefaultLayout = next
        choose(next)
    }

    /** The mobile default layout. */
    val defaultLayout: CalendarLayout
        get() = chosenDefaultLayout
    private var chosenDefaultLayout by mutableStateOf(CalendarDisplay.openingLayout(defaults.all, CalendarDisplay.isTablet(context)))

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

    var room by mutableStateOf<OwnerRoomConfiguration?>(null)
        internal set

    var writeChoice by mutableStateOf(defaults.getString(WRITE_KEY, null))
        private set

    var allCalendars by mutableStateOf<List<CalCalendar>>(emptyList())
        private set

    internal var preferences by mutableStateOf<CalendarPreferencesResponse?>(null)

    private val held = HashMap<String, List<CalEvent>>()
    private val heldLayers = HashMap<String, List<CalendarLayerItem>>()

    // ── Week start ───────────────────────────────────────────────────────────
    /** The local zone events are read and laid out in. */
    val zone: ZoneId get() = ZoneId.systemDefault()

    /** The first day of the week for the user's locale. */
    val firstDayOfWeek: DayOfWeek
        get() = WeekFields.of(Locale.getDefault()).firstDayOfWeek


    val visibleLayers: List<CalendarLayerItem>
        get() = mirror.layers

    /** Switch the view layout, remember it and reload. */
    fun choose(next: CalendarLayout) {
        if (next == layout) return
        layout = next
        defaults.edit().putString("meet.calendar.mobileMode", next.wire).apply()
        reload()
    }

    val days: List<LocalDate>
        get() = layout.days(anchor, firstDayOfWeek)

    /** Days of the view [offset] steps away from the current one. */
    fun days(offset: Int): List<LocalDate> {
        if (offset == 0) return days
        return layout.days(anchor(offset), firstDayOfWeek)
    }

    /** Anchor of the view [offset] steps away from the current one. */
    fun anchor(offset: Int): LocalDate {
        if (offset == 0) return anchor
        return layout.step(anchor, offset)
    }

    /** Move the anchor one view's-worth in [direction] (+1 forward, -1 back). */
    fun step(direction: Int) {
        anchor = layout.step(anchor, direction)
        reload()
    }

    /** Jump back to today. */
    fun goToToday() {
        anchor = LocalDate.now()
        reload()
    }

    /** Select a day and reload around it. */
    fun select(day: LocalDate) {
        anchor = day
        reload()
    }

    /** Instant range covering the previous, current and next view. */
    private fun loadedRange(): Pair<Instant, Instant> {
        // Covers the previous, current and next views; the end is the start of the day after the
        // last day.
        val span = (-1..1).flatMap { days(it) }
        // An empty day list falls back to the anchor, a one-day range.
        val from = span.minOrNull() ?: anchor
        val to = (span.maxOrNull() ?: anchor).plusDays(1)
        return Instant.ofEpochMilli(CalendarDates.startOfDay(from, zone)) to
            Instant.ofEpochMilli(CalendarDates.startOfDay(to, zone))
    }

    fun reload(force: Boolean = false) {
        // Cancel any load in flight so only the newest one runs on.
        loadJob?.cancel()
        loadJob = scope.launch { load(force) }
    }

    suspend fun refreshSources() {
        reloadNow()
    }

    /**
     * Like reload, but waits for the load so callers read updated state.
     */
    private suspend fun reloadNow(force: Boolean = false) {
        loadJob?.cancel()
        val job = scope.launch { load(force) }
        loadJob = job
        job.join()
    }

    /**
     * Moves to route.day if given and loads, then looks for the event; returns null when the route
     * has no event id or the event is not found.
     */
    suspend fun reveal(route: CalendarRoute): CalGroup? {
        route.day?.let { anchor = it }
        reloadNow()

        val eventId = route.rawEventId ?: return null
        var target = revealFind(eventId, events)
        if (target == null) {
            val now = Instant.now()
            isLoading = true
            val fetched = try {
                // Events outside the loaded range are sought in a fixed window, 7 days back to 38
                // days ahead of now. An API error counts as no result, while cancellation is
                // rethrown so a cancelled reveal stops.
                eventsIn(now.minusSeconds(7L * 24 * 60 * 60), now.plusSeconds(38L * 24 * 60 * 60))
            } catch (e: CancellationException) {
                throw e
            } catch (e: StarlingsApiError) {
                emptyList()
            } finally {
                // Clears the loading flag on every path, cancellation included.
                isLoading = false
            }
            target = revealFind(eventId, CalendarMerge.displayed(fetched)) ?: return null

            // Re-anchor on the event's day so its group is in the loaded data for the lookup
            // below.
            anchor = CalendarDates.day(target.start, zone)
            reloadNow()
        }

        // Groups are matched by fingerprint, not identity, since a group's event may be a
        // different object.
        val fingerprint = CalendarMerge.fingerprint(target, zone)
        return groupsOn(CalendarDates.day(target.start, zone))
            .firstOrNull { CalendarMerge.fingerprint(it.event, zone) == fingerprint }
    }

    private fun revealFind(eventId: String, events: List<CalEvent>): CalEvent? =
        events.firstOrNull { event ->
            event.rawEventId == eventId || event.rawEventId.endsWith(eventId)
        }

    /**
     * If either fetch throws, coroutineScope cancels the other and rethrows, so no partial list is
     * returned.
     */
    suspend fun eventsIn(from: Instant, to: Instant): List<CalEvent> = coroutineScope {
        val client = account.client
        val cals = calendars

        // Google events.
        val googleFetch = async {
            eventsInGoogle(client, from, to)
        }

        // Subscription events. Only needed when a subscription exists.
        val hasSubscription = cals.any { it.source == CalSource.SUBSCRIPTION }
        // Started before any await so both requests run together; without a subscription calendar
        // it skips the request.
        val subFetch = async {
            eventsInFeeds(hasSubscription, client, from, to)
        }

        // Null preferences mean nothing is demoted or hidden.
        val demoted = preferences?.demotedEventKeys?.toSet() ?: emptySet()
        // Hidden calendars are removed after the whole merge.
        val hidden = preferences?.hiddenCalendarKeys ?: emptyList()
        val listedHidden = cals.filter { it.isIn(hidden) }
        // Filtering by calendar id also drops device events of hidden calendars.
        val hiddenIds = listedHidden.map { it.id }.toSet()

        val googleEvents = googleFetch.await()
            .mapNotNull { CalEvent.google(it, cals, ownHosts, zone) }
        val subEvents = subFetch.await()
            .mapNotNull { CalEvent.subscription(it, cals, demoted, ownHosts, zone) }
        // Events of the calendars on the device.
        val localEvents = deviceEvents(from, to, cals, demoted)

        (googleEvents + subEvents + localEvents).filter { it.calendarId !in hiddenIds }
    }

    /**
     * Loads calendars, preferences and events for the loaded range concurrently,
     * first repainting whatever is already held for that range. [force] shows the
     * loading state even when the range is already held.
     */
    private suspend fun load(force: Boolean) {
        val (from, to) = loadedRange()
        // For example, from 1 and to 7 give the key "1|7".
        val key = "$from|$to"

        // Repaint from what is already held for this range.
        held[key]?.let { publish(it) }
        heldLayers[key]?.let { layerItems = it }
        // A range already held repaints without showing the loading state.
        if (force || held[key] == null) isLoading = true

        val api = account.client
        try {
            // coroutineScope returns only after every child finishes, including the launched room
            // and zone reads. A child that throws cancels the others, and the error surfaces
            // below.
            coroutineScope {
                val layers = async { loadLayers(this@CalendarStore, from, to) }
                val status = async { CalendarStoreStatusFetch(api)() }
                val prefs = async { CalendarStorePrefsFetch(api)() }
                val subs = async { CalendarStoreSubsFetch(api, this@CalendarStore)() }
                if (room == null) launch { loadOwnerRoom(this@CalendarStore, api) }
                if (!zonesRead) launch { loadZoneShortlist(this@CalendarStore) }

                val connected = status.await().connected
                googleConnected = connected
                preferences = prefs.await() ?: preferences

                // Read the local-calendar toggle from the preferences just received.
                adoptIncludesLocal()

                val google = if (connected) googleCalendars(force) else emptyList()
                val feeds = subs.await()?.let { CalCalendar.subscriptions(it, "Subscribed") }
                    ?: allCalendars.filter { it.source == CalSource.SUBSCRIPTION }
                deviceAccess = readDeviceAccess()

                // On-device calendars only when they are included and access is granted.
                val local = if (includesLocalCalendars && deviceAccess == DeviceCalendars.Access.GRANTED) {
                    device.calendars()
                } else {
                    emptyList()
                }

                applyLocalDefaults(local)
                allCalendars = google + feeds + local

                // Only the included calendars are shown.
                calendars = allCalendars.filter { isIncluded(it) }

                // Fetch Google and subscription events in parallel.
                val g = async {
                    if (!connected) {
                        emptyList()
                    } else {
                        // A failed Google fetch yields no Google events instead of failing the
                        // whole load.
                        runCatching { fetchGoogleEvents(connected, api, from, to) }
                            .getOrDefault(emptyList())
                    }
                }
                val s = async {
                    // Feeds are fetched one after another. A failing feed contributes nothing
                    // while the others are kept.
                    fetchSubscriptionFeedEvents(feeds, api, from, to)
                }

                // Event keys the user demoted.
                val demoted = preferences?.demotedEventKeys?.toSet().orEmpty()

                // Build events against the included calendars.
                val googleItems = g.await().mapNotNull { CalEvent.google(it, calendars, ownHosts, zone) }
                val feedItems = s.await().mapNotNull { CalEvent.subscription(it, calendars, demoted, ownHosts, zone) }

                // Events from the on-device calendars in this range.
                val deviceItems = deviceEvents(from, to, calendars, demoted)

                val all = googleItems + feedItems + deviceItems
                // The cache is updated only when every fetch got this far.
                held[key] = all
                publish(all)
                layers.await().also { heldLayers[key] = it; layerItems = it }
            }
            loadFailure = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: StarlingsApiError) {
            loadFailure = e.sentence
        } finally {
            isLoading = false
        }
        // Runs after success or a StarlingsApiError, but not after cancellation or any other
        // exception.
        refreshWeather()
    }

    private suspend fun googleCalendars(force: Boolean): List<CalCalendar> {
        val now = System.currentTimeMillis()
        // Only a non-empty Google list counts as cached, so with no Google calendars every call
        // refetches.
        val cached = allCalendars.filter { it.source == CalSource.GOOGLE }
        // The Google calendar list is reused for ten minutes unless a refresh is forced.
        if (!force && cached.isNotEmpty() && now - calendarListAt < LIST_TTL_MS) {
            return cached
        }
        val client = account.client
        return coroutineScope {
            val entries = async { fetchGoogleCalendarEntries(client) }
            val accounts = async { fetchCalendarAccounts(client) }
            // The account list is awaited first. A null result keeps the previous googleAccounts,
            // so the multi-account flag below still reflects the last known list.
            val fetched = accounts.await()
            val accountList = if (fetched != null) {
                googleAccounts = fetched
                fetched
            } else {
                googleAccounts
            }
            CalCalendar.google(entries.await(), accountList.size > 1).also {
                // The timestamp is read before the requests but stored only after both succeed. If
                // either throws, coroutineScope cancels the other and the next call fetches again.
                calendarListAt = now
            }
        }
    }

    private fun publish(all: List<CalEvent>) {
        val hiddenCalendarKeys = preferences?.hiddenCalendarKeys ?: emptyList()
        // Calendars are matched to hidden keys first and then dropped by id.
        val hiddenIds = calendars.filter { it.isIn(hiddenCalendarKeys) }.map { it.id }.toSet()
        events = CalendarMerge.displayed(
            all.filter { it.calendarId !in hiddenIds },
            display.showsDeclined,
            display.showsHidden
        )
    }

    internal suspend fun fetchLayers(from: Instant, to: Instant): List<CalendarLayerItem> = coroutineScope {
        val client = account.client
        // One snapshot of hiddenLayers is shared by all three fetches, so a toggle during loading
        // can't give them different sets.
        val hidden = hiddenLayers
        val startDay = CalendarDates.day(from.toEpochMilli(), zone)
        val endDay = CalendarDates.day(to.toEpochMilli(), zone)
        val published = async { fetchPublishedLayer(hidden, client, this@CalendarStore) }
        val work = async { fetchWorkLayer(hidden, client, startDay, endDay, this@CalendarStore) }
        val open = async { fetchAvailabilityLayer(hidden, client, startDay, endDay, this@CalendarStore) }
        // Day bounds only shape the requests; inRange trims to the exact millisecond range.
        CalendarLayers.inRange(
            published.await() + work.await() + open.await(),
            from.toEpochMilli(),
            to.toEpochMilli()
        ).sortedBy { it.start }
    }

    fun isHidden(layer: CalendarLayerKind): Boolean = layer in hiddenLayers

    fun setHidden(layer: CalendarLayerKind, hidden: Boolean) {
        hiddenLayers = if (hidden) hiddenLayers + layer else hiddenLayers - layer
        val editor = defaults.edit()
        // apply() writes in the background; the in-memory set is already updated.
        editor.putStringSet("meet.calendar.hiddenLayers", hiddenLayers.map { it.wire }.toSet()).apply()
        // Showing a layer again needs fresh data, so cached layers are dropped and reloaded.
        if (!hidden) {
            heldLayers.clear()
            reload()
        }
    }

    val sourceGroups: List<Pair<String, List<CalCalendar>>>
        get() = DeviceCalendarRules.orderedGroups(allCalendars)

    private val hiddenKeys: List<String>
        get() = preferences?.hiddenCalendarKeys ?: emptyList()

    private val disabledKeys: List<String>
        get() = preferences?.disabledCalendarKeys ?: emptyList()

    fun isHidden(calendar: CalCalendar): Boolean = calendar.isIn(hiddenKeys)

    fun isDisabled(calendar: CalCalendar): Boolean = calendar.isIn(disabledKeys)

    fun isAccountDisabled(group: String): Boolean {
        val members = allCalendars.filter { it.groupTitle == group }
        // The first calendar's account key alone decides whether the whole group is disabled by
        // account. An empty group gives false here and below.
        if (members.firstOrNull()?.accountKey in disabledKeys) {
            return true
        }
        // An account counts as disabled when every one of its calendars is.
        return members.isNotEmpty() && members.all { isDisabled(it) }
    }

    /** Whether a whole account is hidden: its account key is hidden, or every calendar in the group is. */
    fun isAccountHidden(group: String): Boolean {
        val calendars = allCalendars.filter { it.groupTitle == group }
        // Only the first calendar's account key is checked, on the basis that calendars sharing a
        // group title share an account.
        if (calendars.firstOrNull()?.accountKey in hiddenKeys) return true
        // all() is true on an empty list, so a group with no calendars never counts as hidden.
        return calendars.isNotEmpty() && calendars.all { isHidden(it) }
    }

    /** Hides (or shows) a whole account — every calendar under it. */
    fun setAccountHidden(group: String, hidden: Boolean) {
        val calendars = allCalendars.filter { it.groupTitle == group }
        // No calendars or no account key means nothing is saved.
        val first = calendars.firstOrNull() ?: return
        val accountKey = first.accountKey ?: return
        saveKeys(
            hidden = CalendarKeys.withAccountHidden(
                hiddenKeys, accountKey, calendars.map { it.visibilityKey }, hidden,
            ),
        )
    }

    fun setHidden(calendar: CalCalendar, hidden: Boolean) {
        val groupKeys = allCalendars.filter { it.groupTitle == calendar.groupTitle }.map { it.visibilityKey }
        val updated = CalendarKeys.withCalendarHidden(
            hiddenKeys, calendar.visibilityKey, calendar.accountKey, groupKeys, hidden,
        )
        saveKeys(hidden = updated)
    }

    fun setDisabled(calendar: CalCalendar, disabled: Boolean) {
        val groupKeys = allCalendars.filter { it.groupTitle == calendar.groupTitle }.map { it.visibilityKey }
        // Disabling reuses the hide rules, applied to the disabled keys.
        val updated = CalendarKeys.withCalendarHidden(
            disabledKeys, calendar.visibilityKey, calendar.accountKey, groupKeys, disabled,
        )
        saveKeys(disabled = updated)
    }

    /** Disables (or enables) a whole account — every calendar under it. */
    fun setAccountDisabled(group: String, disabled: Boolean) {
        val calendars = allCalendars.filter { it.groupTitle == group }
        val accountKey = calendars.firstOrNull()?.accountKey ?: return
        saveKeys(
            disabled = CalendarKeys.withAccountHidden(
                disabledKeys, accountKey, calendars.map { it.visibilityKey }, disabled,
            ),
        )
    }

    /**
     * A null argument leaves that list unchanged locally and is sent as null to the server.
     */
    private fun saveKeys(hidden: List<String>? = null, disabled: List<String>? = null) {
        preferences = preferences?.copy(
            hiddenCalendarKeys = hidden ?: hiddenKeys,
            disabledCalendarKeys = disabled ?: disabledKeys,
        )
        calendars = allCalendars.filter { isIncluded(it) }
        held.clear()
        val newHidden = hidden
        val newDisabled = disabled
        // Local state and the event cache change before the server call, so the screen updates
        // even if the save fails or lags.
        scope.launch {
            perform {
                account.client.call(
                    CalendarRoutes.savePreferences(
                        CalendarPreferencesUpdate(hiddenCalendarKeys = newHidden, disabledCalendarKeys = newDisabled),
                    ),
                )
            }
        }
    }

    /** Whether a calendar is included — not disabled, and local only once opted in. */
    private fun isIncluded(calendar: CalCalendar): Boolean =
        !calendar.isIn(disabledKeys) && (calendar.source != CalSource.DEVICE || includesLocalCalendars)

    /** Reads the device access from what is already known, without prompting. */
    private fun readDeviceAccess(): DeviceCalendars.Access = when {
        device.granted -> DeviceCalendars.Access.GRANTED
        // Asked but not granted is treated as denied.
        defaults.getBoolean("meet.calendar.deviceAccessAsked", false) -> DeviceCalendars.Access.DENIED
        else -> DeviceCalendars.Access.UNKNOWN
    }

    /** Records that the device access prompt has been answered, then reloads. */
    fun noteDeviceAccessAnswered() {
        // One answered prompt covers both read and write, so both flags are set.
        defaults.edit()
            .putBoolean("meet.calendar.deviceAccessAsked", true)
            .putBoolean("meet.calendar.deviceWriteAsked", true)
            .apply()
        // The asked flag must be stored before readDeviceAccess, so an unanswered grant now reads
        // as DENIED rather than UNKNOWN.
        deviceWriteAsked = true
        deviceAccess = readDeviceAccess()
        held.clear()
        reload(force = true)
    }

    /**
     * Whether to show the explanation before the device access prompt: while access is unanswered,
     * or when read is granted but write was neither asked for nor granted.
     */
    val needsDeviceAccessPrompt: Boolean
        get() = includesLocalCalendars &&
            (deviceAccess == DeviceCalendars.Access.UNKNOWN ||
                deviceAccess == DeviceCalendars.Access.GRANTED && !deviceWriteAsked && !device.writeGranted)

    /** Opts local calendars in or out — on the server and remembered on this device. */
    fun includeLocalCalendars(included: Boolean) {
        // An unchanged value returns early, skipping the save, the cache clear and the forced
        // reload.
        if (included == includesLocalCalendars) return
        includesLocalCalendars = included
        defaults.edit().putBoolean("meet.calendar.includesLocalCalendars", included).apply()
        calendars = allCalendars.filter { isIncluded(it) }
        preferences = preferences?.copy(includesLocalCalendars = included)
        scope.launch {
            // A failed save is ignored; the local opt-in and the device setting stay changed.
            runCatching {
                account.client.call(CalendarRoutes.savePreferences(CalendarPreferencesUpdate(includesLocalCalendars = included)))
            }
            // The reload waits for the save: a load racing it would read the old opt-in back.
            held.clear()
            reload(force = true)
        }
    }

    /** Adopts the opt-in from the loaded preferences and remembers it on this device. */
    private fun adoptIncludesLocal() {
        // Missing preferences or a missing flag keep this device's own choice.
        val server = preferences?.includesLocalCalendars ?: return
        if (server == includesLocalCalendars) return
        includesLocalCalendars = server
        defaults.edit().putBoolean("meet.calendar.includesLocalCalendars", server).apply()
    }

    /**
     * Stores the seen local calendar keys and disables the local calendars the rules pick,
     * saving the merged disabled keys to the server.
     */
    private fun applyLocalDefaults(local: List<CalCalendar>) {
        // Null means no seen keys were ever stored, which adoptLocal receives as null.
        val stored = defaults.getStringSet("meet.calendar.seenLocalKeys", null)?.toSet()
        val (updatedSeen, toDisable) = DeviceCalendarRules.adoptLocal(
            stored, local.map { it.visibilityKey }.toSet(),
        )
        // Seen keys are written only when they differ, and never when the rules return null.
        if (updatedSeen != null && updatedSeen != stored) {
            defaults.edit().putStringSet("meet.calendar.seenLocalKeys", updatedSeen).apply()
        }
        if (toDisable.isEmpty()) return
        // Merged without duplicates and sorted, e.g. disabled [b, a] plus [a, c] gives [a, b, c].
        val disabled = (disabledKeys + toDisable).distinct().sorted()
        preferences = preferences?.copy(disabledCalendarKeys = disabled)
        scope.launch {
            runCatching {
                account.client.call(CalendarRoutes.savePreferences(CalendarPreferencesUpdate(disabledCalendarKeys = disabled)))
            }
        }
    }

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
        showsWeather = WeatherPreferences.showsWeather(contents)
        val place = WeatherPreferences.place(contents)
        weatherPlace = place
        val chosen = WeatherPreferences.activePlace(contents)
        // With no active place, both the forecast and any earlier failure are cleared and no load
        // is started.
        if (chosen == null) {
            weather = emptyMap()
            weatherFailure = null
            return
        }
        weatherJob = scope.launch { CalendarStoreRefreshWeather(chosen, this@CalendarStore)() }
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
            account.client.call(CalendarExtraRoutes.calendars).calendars.filter { it.id in cached }
        } catch (error: CancellationException) {
            // Cancellation is rethrown, not reported, so a cancelled caller never sees an error
            // message or a null result.
            throw error
        } catch (error: StarlingsApiError) {
            // Only API errors become null; any other failure propagates to the caller.
            errorMessage = error.sentence
            null
        }
    }

    /**
     * Stores the person's Upcoming choices: the selected source calendars and
     * the excluded subscriptions; whether it worked.
     */
    suspend fun saveUpcoming(
        selected: List<String>?,
        excluded: Set<String>,
    ): Boolean =
        perform {
            account.client.call(
                CalendarRoutes.savePreferences(
                    CalendarPreferencesUpdate(
                        selectedCalendarIds = selected,
                        upcomingExcludedSubscriptionIds = excluded.toList(),
                    ),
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
        writeChoice = calendar.id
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
        val done = perform { label = subscriptionTitle(trimmed) }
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

    /** Removes a Google account on the server and drops it locally; tells the user when it worked. */
    suspend fun removeAccount(id: String): Boolean {
        // Read the email before the account is filtered out below; otherwise the notice could only use
        // the generic name.
        val email = googleAccounts.firstOrNull { it.id == id }?.email
            ?: context.getString(R.string.cal_that_account)
        val ok = perform {
            // The local list and the calendar-list stamp change only after this call returns, so a
            // throwing call leaves local state as it was.
            account.client.call(CalendarExtraRoutes.removeAccount(id))
            googleAccounts = googleAccounts.filter { it.id != id }
            calendarListAt = 0L
        }
        if (ok) {
            notice(context.getString(R.string.cal_removed_named, email))
        }
        return ok
    }

    fun noteGoogleConnected() {
        googleConnected = true
        calendarListAt = 0L
        // Cached event lists may belong to the previous account set, so they are dropped before the
        // forced reload.
        held.clear()
        reload(true)
    }

    fun noteGoogleAccountAdded(added: CalendarAccount) {
        // Replaces an account with the same id instead of listing it twice.
        googleAccounts = googleAccounts.filter { it.id != added.id } + added
        calendarListAt = 0L
        held.clear()
        reload(true)
    }

    private fun notice(message: String) {
        toast(message)
    }

    /** Tells the user that invites went out, only for Google calendars. */
    fun noticeInvites(count: Int, isNew: Boolean, moved: Boolean, calendarId: String) {
        // A zero count shows no notice at all.
        if (count > 0) {
            if (calendar(calendarId)?.source == CalSource.GOOGLE) {
                val action = context.getString(
                    if (isNew) R.string.cal_invites_sent
                    else if (moved) R.string.cal_updates_sent
                    else R.string.cal_invites_updated,
                )
                notice(context.resources.getQuantityString(R.plurals.cal_invite_notice, count, action, count))
            }
        }
    }

    fun layersOn(day: LocalDate): List<CalendarLayerItem> =
        CalendarLayers.on(day, visibleLayers, zone)

    fun groupsOn(day: LocalDate): List<CalGroup> =
        CalendarMerge.groupsOn(day, events, zone)

    /** The given days with their groups, leaving out days with neither groups nor layers. */
    fun agenda(days: List<LocalDate>): List<CalendarMerge.DaySection> =
        days.map { CalendarMerge.DaySection(it, groupsOn(it)) }
            .filterNot { it.groups.isEmpty() && layersOn(it.day).isEmpty() }

    fun color(calendarId: String): Long =
        calendars.firstOrNull { it.id == calendarId }?.displayColor ?: CalendarColors.fallback(0)

    /** The colours of a group's calendars, plus the events layer colour when the event is published. */
    fun colors(group: CalGroup): List<Long> {
        val list = group.calendarIds.map { color(it) }
        if (mirror.publishedEventIds.contains(group.event.id)) {
            return list + CalendarLayerKind.EVENTS.color
        }
        return list
    }

    fun calendarTitle(calendarId: String): String =
        calendars.firstOrNull { it.id == calendarId }?.title ?: ""

    fun calendar(calendarId: String): CalCalendar? =
        calendars.firstOrNull { it.id == calendarId }

    val writableCalendars: List<CalCalendar>
        get() = calendars.filter { it.writable }

    /** The chosen write calendar if it can still be written to, else the first one that can. */
    val defaultWriteCalendar: CalCalendar?
        get() {
            val choice = writeChoice
            // Returns null when no writable calendar can be a write target.
            return writableCalendars.firstOrNull { it.id == choice && it.canBeWriteTarget }
                ?: writableCalendars.firstOrNull { it.canBeWriteTarget }
        }

    fun moveTargets(event: CalEvent): List<CalCalendar> {
        if (!event.canMoveBetweenCalendars) return emptyList()
        return writableCalendars.filter { it.id != event.calendarId && it.canBeMoveTarget }
    }

    /** The event's own calendar together with the calendars it can move to. */
    fun calendarChoices(event: CalEvent): List<CalCalendar> {
        val targets = moveTargets(event).map { it.id }.toSet()
        // Keeps the order of calendars rather than that of the targets.
        return calendars.filter { it.id == event.calendarId || targets.contains(it.id) }
    }

    /** Loads own events and the published layers for the coming [days] days side by side. */
    suspend fun scheduleAgenda(days: Int): Pair<List<CalEvent>, List<CalendarLayerItem>> = coroutineScope {
        val today = LocalDate.now()
        val from = Instant.ofEpochMilli(CalendarDates.startOfDay(today, zone))
        // The range ends at the start of the day after the last one, so days = 7 covers today plus six
        // more days; days = 0 gives an empty range.
        val to = Instant.ofEpochMilli(CalendarDates.startOfDay(today.plusDays(days.toLong()), zone))
        // Both loads run at once inside coroutineScope; if either throws, the other is cancelled and
        // the exception reaches the caller.
        val own = async { ownAgenda(from, to) }
        val published = async { publishedAgenda(today) }
        own.await() to published.await()
    }

    suspend fun schedule(title: String, start: Long, end: Long, guests: List<String>, timeZone: String): Boolean {
        // Without a room there is nothing to link, so no event is created.
        val slug = room?.slug ?: return false
        return perform {
            account.client.call(
                CalendarRoutes.createEvent(
                    CalendarEventCreateRequest(
                        title.trim(), iso(start), iso(end), joinUrl = roomLink(slug),
                        roomSlug = slug, attendees = guests, timeZone = timeZone,
                    )
                )
            )
        }
    }

    suspend fun quickAdd(sentence: String): QuickAddPrefill? = try {
        val suggestion = account.client.call(
            CalendarExtraRoutes.quickAdd(
                CalendarQuickAddRequest(
                    sentence, QuickAddPrefill.WALL.format(LocalDateTime.now(zone)), zone.id, display.durationMinutes.toLong(), true,
                )
            )
        )
        QuickAddPrefill.of(suggestion.draft, suggestion.source == CalendarQuickAddResponseSource.MODEL, zone, display.durationMinutes)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as an API
        // failure.
        throw cancelled
    } catch (failure: StarlingsApiError) {
        errorMessage = failure.sentence
        null
    }

    suspend fun setDemoted(event: CalEvent, demoted: Boolean): Boolean {
        // A set drops duplicate keys; null preferences start from an empty set. Keys are sorted so
        // the saved list has a stable order.
        val keys = preferences?.demotedEventKeys.orEmpty().toMutableSet()
        if (demoted) keys += event.demotionKey else keys -= event.demotionKey
        return perform {
            preferences = account.client.call(
                CalendarRoutes.savePreferences(CalendarPreferencesUpdate(demotedEventKeys = keys.sorted()))
            )
        }
    }

    suspend fun freeBusy(emails: List<String>, day: LocalDate): List<CalendarFreeBusyPerson> {
        // Skips the request when Google is not connected (null counts as not connected) or there
        // is nobody to ask, and returns an empty list.
        if (googleConnected != true || emails.isEmpty()) return emptyList()
        // The window runs from local midnight to the next local midnight in zone, so a
        // daylight-saving day covers 23 or 25 hours.
        val min = Instant.ofEpochMilli(CalendarDates.startOfDay(day, zone))
        val max = Instant.ofEpochMilli(CalendarDates.startOfDay(day.plusDays(1), zone))
        return try {
            account.client.call(CalendarExtraRoutes.freeBusy(CalendarFreeBusyRequest(iso(min.toEpochMilli()), iso(max.toEpochMilli()), emails))).people
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: StarlingsApiError) {
            emptyList()
        }
    }

    suspend fun inviteeSuggestions(): List<CalendarAvailability.Suggestion> = try {
        // Emails are lowercased before distinctBy, so case variants collapse and the first entry
        // wins. A blank name falls back to the email.
        account.client.call(TeamRoutes.peers).peers
            .filter { it.kind == PeerKindValue.HUMAN && it.email.isNotEmpty() }
            .map { CalendarAvailability.Suggestion(it.email.lowercase(), it.name?.takeIf(String::isNotEmpty) ?: it.email) }
            .distinctBy { it.email }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: StarlingsApiError) {
        emptyList()
    }

    /** The subjects of [kind] matching [query]. An API error gives an empty list. */
    suspend fun searchSubjects(kind: CrmSubjectKind, query: String): List<CrmSubjectWire> =
        try {
            account.client.call(
                WorkRoutes.subjects(
                    kind,
                    query,
                    null,
                ),
            )
                .subjects
                .filter { it.kind == kind }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being turned into an
            // empty result.
            throw error
        } catch (error: StarlingsApiError) {
            emptyList()
        }

    /**
     * The CRM contacts for an event's attendees, matched by email. No emails, or
     * any failure, gives an empty list.
     */
    suspend fun attendeeContacts(emails: List<String>): List<CrmContact> {
        if (emails.isEmpty()) return emptyList()
        return try {
            account.client.call(
                WorkExtraRoutes.contactList(CrmContactsQuery(q = emails.joinToString(","), limit = 200)),
            ).contacts
        } catch (error: CancellationException) {
            // Must come before the catch of Exception below, which would otherwise swallow
            // cancellation as an empty list.
            throw error
        } catch (error: Exception) {
            emptyList()
        }
    }

    // -- Writes (run through [perform]) --

    /**
     * Re-file [event] against [subject]. The local events and held lists are
     * relabelled at once, then the preferences are saved through [perform]; if the
     * save fails, the events list is restored.
     */
    suspend fun setSubject(event: CalEvent, subject: CalendarEventSubject?): Boolean {
        val key = event.demotionKey

        // Relabels every event filed under the same demotion key.
        fun relabel(list: List<CalEvent>): List<CalEvent> =
            list.map { if (it.demotionKey == key) it.copy(subject = subject) else it }

        // Snapshot taken before relabelling so a failed save can put the events list back.
        val before = events
        events = relabel(events)
        // Held lists are relabelled too, so every cached copy shows the new subject at once.
        held.replaceAll { _, list -> relabel(list) }
        // With no preferences loaded yet, the new mapping starts from an empty map.
        val map = CalendarFiling.withSubject(preferences?.eventSubjects ?: emptyMap(), key, subject)
        val ok = perform {
            preferences = account.client.call(
                CalendarRoutes.savePreferences(CalendarPreferencesUpdate(eventSubjects = map)),
            )
        }
        // Only the events list is rolled back; held lists keep the new subject.
        if (!ok) events = before
        return ok
    }

    /**
     * The RSVP path: answer the organiser for [event] as [reply], through [perform].
     * An [Rsvp] without a wire reply writes nothing and returns false.
     */
    suspend fun respond(event: CalEvent, reply: Rsvp): Boolean {
        // No request is sent for an Rsvp without a wire reply.
        val wire = reply.reply ?: return false
        return perform {
            account.client.call(
                CalendarRoutes.respond(
                    CalendarEventRespondRequest(
                        calendarId = event.googleCalendarId,
                        eventId = event.rawEventId,
                        response = wire,
                    ),
                ),
            )
        }
    }

    /** Mint a Starlings meeting room for [draft] and hand back the join url.
     *
     * The room slug is [CalendarDraft.roomSlug] when it is not empty, else the slug
     * read from the draft's join url; with neither, the draft's join url comes back
     * unchanged. */
    internal suspend fun mintedLink(draft: CalendarDraft): String? {
        // An empty roomSlug counts as absent and falls through to the slug read from the join url.
        val slug = draft.roomSlug?.takeIf { it.isNotEmpty() } ?: draft.joinUrl?.let { MeetingPlatforms.roomSlug(it) }
            ?: return draft.joinUrl // no Starlings slug to mint against: keep the provider link
        val body = account.client.call(
            CalendarExtraRoutes.mintBooking(
                CalendarBookingMintRequest(
                    title = draft.title,
                    start = iso(draft.start),
                    end = iso(draft.end),
                    roomSlug = slug,
                    joinUrl = draft.joinUrl,
                ),
            ),
        )
        // The minted join url is returned, which may differ from the draft's own.
        return body.joinUrl
    }

    /** Create an event from the shared draft. */
    suspend fun create(draft: CalendarDraft): Boolean {
        // An unknown calendar id returns false without writing and without setting an error
        // message.
        val target = calendars.firstOrNull { it.id == draft.calendarId } ?: return false
        // The chosen calendar is stored as the default write target before the write, so it stays
        // stored even if the write fails.
        if (target.canBeWriteTarget) {
            defaults.edit().putString("meet.calendar.writeCalendarID", target.id).apply()
            writeChoice = target.id
        }
        return perform {
            val link = mintedLink(draft)
            if (target.source == CalSource.DEVICE) {
                device.create(target.rawId, deviceValues(draft.title, draft.start, draft.end,
                    draft.allDay, draft.location, link, draft.notes.ifEmpty { null }), zone)
            } else {
                account.client.call(CalendarRoutes.createEvent(CalendarEventCreateRequest(
                    title = draft.title, start = iso(draft.start), end = iso(draft.end),
                    joinUrl = link, roomSlug = draft.roomSlug,
                    calendarId = target.rawId, attendees = draft.attendees,
                    description = draft.notes.ifEmpty { null }, location = draft.location.ifEmpty { null },
                    timeZone = zone.id,
                    travelTimeMinutes = Patch.ifSome(
                        draft.travelTimeMinutes.takeIf { it > 0 }?.toLong()))))
            }
        }
    }

    /**
     * Save edits. [wholeSeries] applies them to the whole recurring series;
     * otherwise only this one occurrence changes.
     */
    suspend fun update(event: CalEvent, draft: CalendarDraft, wholeSeries: Boolean): Boolean =
        perform { updateEvent(draft, event, wholeSeries) }

    /**
     * Reschedule an event. Moves the local card first and restores the
     * previous list if the write fails.
     */
    suspend fun reschedule(event: CalEvent, start: Long, end: Long): Boolean {
        // Snapshot of the list as it was, put back if the write fails. On success, perform's
        // reload replaces the list anyway.
        val remembered = events
        val moved = events.map { if (it.id == event.id) it.copy(start = start, end = end) else it }
        // Re-sorting by start places the moved card in order right away, before the write
        // finishes.
        events = moved.sortedBy { it.start }
        val ok = perform { CalendarStoreReschedule(event, this, start, end)() }
        if (!ok) events = remembered
        return ok
    }

    /** Delete an event. [wholeSeries] removes every occurrence of a recurring event. */
    suspend fun delete(event: CalEvent, wholeSeries: Boolean): Boolean = perform { remove(event, wholeSeries) }

    /**
     * Errors are not caught here; perform turns them into the error message.
     */
    internal suspend fun remove(event: CalEvent, wholeSeries: Boolean) {
        when (event.source) {
            CalSource.DEVICE ->device.delete(event, wholeSeries, zone)
            else -> account.client.call(CalendarRoutes.deleteEvent(CalendarEventDeleteRequest(
                calendarID = event.googleCalendarId,
                googleEventID = event.googleTarget(wholeSeries))))
        }
    }

    /** Move an event to another calendar. */
    suspend fun move(event: CalEvent, to: CalCalendar): Boolean = perform { CalendarStoreMove(to, event, this)() }

    /** Copy an event to another calendar, without its attendees. */
    suspend fun duplicate(event: CalEvent, to: CalCalendar): Boolean = perform { copy(event, to, false) }

    /** Copy [event] onto [to]; attendees come along only when [carryingAttendees] is set. */
    internal suspend fun copy(event: CalEvent, to: CalCalendar, carryingAttendees: Boolean) {
        if (to.source == CalSource.DEVICE) {
            // On a device calendar the join URL takes the location slot when the location is
            // empty.
            device.create(to.rawId, DeviceCalendarWrites.Values(
                title = event.title, start = event.start, end = event.end,
                allDay = event.allDay,
                location = event.location.ifEmpty { event.joinUrl },
                notes = event.notes.takeIf { it.isNotEmpty() }), zone)
            // Stops here so a device copy is never also created on the server.
            return
        }
        account.client.call(CalendarRoutes.createEvent(CalendarEventCreateRequest(
            title = event.title, start = iso(event.start), end = iso(event.end),
            joinUrl = event.joinUrl.ifEmpty { null },
            roomSlug = event.roomSlug.ifEmpty { null },
            calendarId = to.rawId,
            attendees = if (carryingAttendees) event.attendeeEmails else emptyList(),
            description = event.notes.ifEmpty { null }, location = event.location.ifEmpty { null },
            timeZone = zone.id,
            travelTimeMinutes = Patch.ifSome(event.travelTimeMinutes?.toLong()))))
    }

    /**
     * The value map for an Android calendar write; the stored location
     * combines the event's location with the meeting link.
     */
    internal fun deviceValues(
        title: String, startMillis: Long, endMillis: Long, allDay: Boolean,
        location: String, link: String?, notes: String?,
    ): DeviceCalendarWrites.Values = DeviceCalendarWrites.Values(
        title = title, start = startMillis, end = endMillis, allDay = allDay,
        location = DeviceCalendarWrites.storedLocation(location, link),
        notes = notes)

    // -- Internals --

    /** Run [action]; on success drop held edits and reload, on failure surface the error in plain words. */
    private suspend fun perform(action: suspend () -> Unit): Boolean {
        // CancellationException is rethrown so a cancelled coroutine stays cancelled instead of
        // showing an error and returning false. Other exception types are not caught here and
        // reach the caller.
        try {
            action()
        } catch (e: CancellationException) { throw e
        } catch (e: StarlingsApiError) { errorMessage = e.sentence; return false
        } catch (e: DeviceCalendars.WriteError) { errorMessage = e.operation; return false
        }
        // Held edits are cleared and a forced reload runs only after a successful write; a failed
        // write keeps both untouched.
        held.clear(); reload(force = true); return true
    }

    /** ISO-8601 for the wire. */
    internal fun iso(ms: Long): String =
        ISO.format(java.time.Instant.ofEpochMilli(ms))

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

        private const val SHOWS_WEATHER = "meet.calendar.showsWeather"

        // The chosen weather place, encoded.
        private const val WEATHER_PLACE = "meet.calendar.weatherPlace"

        // The one calendar new events go to.
        private const val WRITE_CALENDAR = "meet.calendar.writeCalendarID"

        // Writes instants as UTC with milliseconds and a trailing Z, e.g. 1_700_000_000_000 ms
        // gives "2023-11-14T22:13:20.000Z".
        private val ISO: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)
    }
}
