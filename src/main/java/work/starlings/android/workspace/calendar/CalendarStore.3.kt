package work.starlings.android.workspace.calendar

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import work.starlings.android.CalEvent
import work.starlings.android.CalSource

// Loads the calendar events for a time range, from Google and from subscribed feeds,
// then adds device events and drops events of hidden calendars.
class CalendarStore(
    private val scope: CoroutineScope,
    private val ownHosts: List<String>,
) {

    companion object

    /**
     * If either fetch throws, coroutineScope cancels the other and rethrows, so no partial list is
     * returned.
     */
    suspend fun eventsIn(from: Instant, to: Instant): List<CalEvent> = coroutineScope {
        val client = account.client
        val cals = calendars

        // Google events.
        val googleFetch = async {
            client.calendar(CalendarRangeRequest(from, to, "google")).events
        }

        // Subscription events. Only needed when a subscription exists.
        val hasSubscription = cals.any { it.source == CalSource.SUBSCRIPTION }
        // Started before any await so both requests run together; without a subscription calendar
        // it skips the request.
        val subFetch = async {
            if (hasSubscription) client.calendar(CalendarRangeRequest(from, to, "subscription")).events
            else emptyList()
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
}
