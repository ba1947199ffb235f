package work.starlings.android.workspace.calendar

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalGroup
import work.starlings.android.CalendarDates
import work.starlings.android.CalendarLayout
import work.starlings.android.CalendarMerge
import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.CalendarPreferencesResponse
import work.starlings.contracts.OwnerRoomConfiguration

class CalendarStore(
    internal val defaults: SharedPreferences,
    private val scope: CoroutineScope,
) {
    private var loadJob: Job? = null

    val visibleLayers: List<CalendarLayerItem>
        get() = mirror.layers

    var room: OwnerRoomConfiguration? by mutableStateOf(null)
        internal set

    private var writeChoice: String? by mutableStateOf(null)

    var allCalendars: List<CalCalendar> by mutableStateOf(emptyList())
        private set

    internal var preferences: CalendarPreferencesResponse? by mutableStateOf(null)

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
            loading = true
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
                loading = false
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
}
