package work.starlings.android.workspace.calendar

import android.content.SharedPreferences
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalSource
import work.starlings.android.CalendarDates
import work.starlings.android.CalendarMerge
import work.starlings.android.OwnerAccount

// This file is one excerpt of a larger class. It holds the calendar-loading,
// publishing and layer-visibility code. Members used here but declared in other
// parts:
//   val zone: ZoneId
//   val display: CalendarDisplay
//   private var googleAccounts: List<CalendarAccount>
//   val calendars: List<CalCalendar>
//   private var events: List<CalEvent>
//   private var hiddenLayers: Set<CalendarLayerKind>
//   val allCalendars: List<CalCalendar>
//   private val preferences: CalendarPreferencesResponse?
//   fun reload(force: Boolean = false)
class CalendarStore(
    internal val account: OwnerAccount,
    private val scope: CoroutineScope,
    internal val defaults: SharedPreferences,
    private val heldLayers: HashMap<String, List<CalendarLayerItem>>
) {
    companion object

    private var calendarListAt: Long = 0L

    private suspend fun googleCalendars(force: Boolean): List<CalCalendar> {
        val now = System.currentTimeMillis()
        // Only a non-empty Google list counts as cached, so with no Google calendars every call
        // refetches.
        val cached = calendars.filter { it.source == CalSource.GOOGLE }
        // The Google calendar list is reused for ten minutes unless a refresh is forced.
        if (!force && cached.isNotEmpty() && now - calendarListAt < 600_000L) {
            return cached
        }
        val client = account.client
        return coroutineScope {
            val entries = async { client.googleCalendarEntries() }
            val accounts = async { client.googleCalendarAccounts() }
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
        val published = async { publishedLayers(hidden, client) }
        val work = async { workLayers(hidden, client, startDay, endDay) }
        val open = async { openLayers(hidden, client, startDay, endDay) }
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
}
