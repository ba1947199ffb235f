package work.starlings.android.workspace.calendar

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalGroup
import work.starlings.android.CalSource
import work.starlings.android.CalendarColors
import work.starlings.android.CalendarDates
import work.starlings.android.CalendarMerge
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.ui.toast
import work.starlings.contracts.CalendarAccount

class CalendarStore(
  private val context: Context,
  private val scope: CoroutineScope,
  internal val account: OwnerAccount,
) {
  /** Epoch of the last calendar-list read; zero forces the next reload to fetch it again. */
  private var calendarListAt = 0L
  private val held = HashMap<String, List<CalEvent>>()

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
    val own = async { ownEvents(from, to) }
    val published = async { publishedEvents(today) }
    own.await() to published.await()
  }
}
