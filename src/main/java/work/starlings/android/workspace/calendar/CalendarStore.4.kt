package work.starlings.android.workspace.calendar

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalSource
import work.starlings.android.OwnerAccount
import work.starlings.android.api.StarlingsApiError

class CalendarStore(
    private val account: OwnerAccount,
    private val scope: CoroutineScope,
    private val device: DeviceCalendars,
) {

    private var zonesRead = false
    /** Events and layers last held per range key, so returning to a range repaints at once. */
    private val held = HashMap<String, List<CalEvent>>()
    private val heldLayers = HashMap<String, List<CalendarLayerItem>>()
    /** Hosts passed along when building events from Google and subscription rows. */
    private val ownHosts: List<String> = emptyList()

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
                val layers = async { loadLayers(from, to) }
                val status = async { loadStatus(api) }
                val prefs = async { loadPreferences(api) }
                val subs = async { loadSubscriptions(api) }
                if (room == null) launch { loadRoom(api) }
                if (!zonesRead) launch { readZones() }

                val connected = status.await().connected
                googleConnected = connected
                preferences = prefs.await() ?: preferences

                // Read the local-calendar toggle from the preferences just received.
                adoptIncludesLocal()

                val google = if (connected) googleCalendars(force) else emptyList()
                val feeds = subs.await()?.let { CalCalendar.subscriptions(it, "Subscribed") }
                    ?: calendars.filter { it.source == CalSource.SUBSCRIPTION }
                deviceAccess = readDeviceAccess()

                // On-device calendars only when they are included and access is granted.
                val local = if (getIncludesLocalCalendars() && deviceAccess == DeviceCalendars.Access.GRANTED) {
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
                        runCatching { api.listGoogleEvents(from, to) }
                            .getOrDefault(emptyList())
                    }
                }
                val s = async {
                    // Feeds are fetched one after another. A failing feed contributes nothing
                    // while the others are kept.
                    feeds.mapNotNull { cal ->
                        runCatching {
                            api.refreshCalendarSubscription(cal.providerCalendarId, from, to)
                        }.getOrDefault(emptyList())
                    }.flatten()
                }

                // Event keys the user demoted.
                val demoted = preferences?.demotedEventKeys?.toSet().orEmpty()

                // Build events against the included calendars.
                val googleItems = g.await().mapNotNull { CalEvent.google(it, calendars, ownHosts, getZone()) }
                val feedItems = s.await().mapNotNull { CalEvent.subscription(it, calendars, demoted, ownHosts, getZone()) }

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

    companion object
}
