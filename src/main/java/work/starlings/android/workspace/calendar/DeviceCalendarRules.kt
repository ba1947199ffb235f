package work.starlings.android.workspace.calendar

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalSource
import work.starlings.android.CalendarColors
import work.starlings.android.MeetingPlatforms
import work.starlings.android.Rsvp
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarAttendeeWire

/** Pure mapping/policy for the on-device (CalendarProvider) tier; no Android dependencies. */
object DeviceCalendarRules {
  private const val GOOGLE_ACCOUNT_TYPE = "com.google"

  // Calendar Provider attendee status and type codes.
  private const val STATUS_ACCEPTED = 1
  private const val STATUS_DECLINED = 2
  private const val STATUS_INVITED = 3
  private const val STATUS_TENTATIVE = 4
  private const val TYPE_OPTIONAL = 2
  private const val TYPE_RESOURCE = 3

  fun localGroupTitle(tablet: Boolean): String = if (tablet) "On My Tablet" else "On My Phone"

  // LOCAL calendars are always shown; Google-provider accounts and accounts whose name
  // mentions Google or Gmail are not.
  fun includeAccount(type: String, name: String): Boolean {
    // LOCAL is checked before the name, so local accounts stay included even when their name
    // mentions Google.
    if (type == LOCAL_ACCOUNT_TYPE) return true
    if (type == GOOGLE_ACCOUNT_TYPE) return false
    val key = (name).lowercase()
    return "google" !in key && "gmail" !in key
  }

  // Section title: the local title for LOCAL accounts, otherwise the trimmed account name
  // (falling back to the local title when blank).
  const val LOCAL_ACCOUNT_TYPE = "LOCAL"
  fun groupTitle(row: Row, localTitle: String): String =
    if (row.accountType == LOCAL_ACCOUNT_TYPE) localTitle else row.accountName.trim().ifEmpty { localTitle }

  // Device calendars of the included accounts, keyed `ek:<id>` and sorted by title.
  fun calendars(rows: List<Row>, localTitle: String, canWrite: Boolean = true): List<CalCalendar> =
    rows.filter { includeAccount(it.accountType, it.accountName) }
      .mapIndexed { i, r ->
        CalCalendar(
          id = "ek:" + r.id,
          source = CalSource.DEVICE,
          rawId = r.id,
          title = r.title,
          groupTitle = groupTitle(r, localTitle),
          writable = r.writable && canWrite,
          color = r.color?.let { (0xFF000000L or (it.toLong() and 0xFFFFFF)) }
            ?: CalendarColors.fallback(i + 3),
          accountEmail = r.owner.trim().lowercase().ifEmpty { null },
        )
      }.sortedBy { it.title.lowercase() }

  // All-day CalendarContract rows store wall-date bounds as UTC midnights ([begin, endExclusive)),
  // while our model stores local-zone instants. Re-anchor the wall dates on the viewing zone;
  // keep begin<end for zero-length/bad ranges by spanning at least one day.
  fun allDaySpan(begin: Long, end: Long, zone: ZoneId): Pair<Long, Long> {
    // Example: begin 0 and end 0 read as the same UTC day, so the span is widened to one day; in a
    // UTC+2 zone the result is (-7_200_000, 79_200_000).
    val s = Instant.ofEpochMilli(begin).atZone(ZoneOffset.UTC).toLocalDate()
    // Taking the larger of end and begin stops an end before begin from yielding an end date
    // before the start date.
    val rawEnd = Instant.ofEpochMilli(maxOf(end, begin)).atZone(ZoneOffset.UTC).toLocalDate()
    val e = if (rawEnd.isAfter(s)) rawEnd else s.plusDays(1)
    // In a zone where midnight is skipped, atStartOfDay gives the first valid time of that date,
    // so a day may be shorter or longer than 24 hours.
    return s.atStartOfDay(zone).toInstant().toEpochMilli() to
      e.atStartOfDay(zone).toInstant().toEpochMilli()
  }

  // Per-viewer Calendar Provider RSVP -> Rsvp (null for any other status).
  fun response(status: Int): Rsvp? = when (status) {
    STATUS_ACCEPTED -> Rsvp.ACCEPTED
    STATUS_DECLINED -> Rsvp.DECLINED
    STATUS_TENTATIVE -> Rsvp.TENTATIVE
    STATUS_INVITED -> Rsvp.NEEDS_ACTION
    else -> null
  }

  private fun attendeeStatus(status: Int): CalendarAttendeeStatus = when (status) {
    STATUS_ACCEPTED -> CalendarAttendeeStatus.ACCEPTED
    STATUS_DECLINED -> CalendarAttendeeStatus.DECLINED
    STATUS_TENTATIVE -> CalendarAttendeeStatus.TENTATIVE
    STATUS_INVITED -> CalendarAttendeeStatus.NEEDS_ACTION
    else -> CalendarAttendeeStatus.UNKNOWN
  }

  // Build the CalEvent for one Calendar Provider instance; null when its calendar is unknown.
  // Resource attendees are dropped; an http(s) location becomes the meeting URL.
  fun event(instance: Instance, calendar: CalCalendar?, attendees: List<Attendee>, ownHosts: List<String>, zone: ZoneId): CalEvent? {
    // Instances whose calendar was filtered out or not found are dropped.
    if (calendar == null) return null
    // CalendarContract all-day rows use UTC wall-date bounds (see allDaySpan).
    val (begin, end) = if (instance.allDay) allDaySpan(instance.begin, instance.end, zone) else instance.begin to instance.end
    val loc = instance.location.trim()
    // Any location starting with "http" is taken whole as the meeting URL and left out of the
    // location text.
    val meetingUrl = if (loc.startsWith("http")) loc else ""
    // An empty location leaves both the URL and the location empty.
    val location = if (loc == meetingUrl) "" else loc
    val meetingRoom = MeetingPlatforms.roomSlug(meetingUrl).orEmpty()
    val accountEmail = calendar.accountEmail
    val attendeeRows = attendees
      .filter { it.type != TYPE_RESOURCE }
      .map { a ->
        val email = a.email.trim().lowercase()
        // Emails are trimmed and lower-cased to match the lower-cased account email. A blank name
        // falls back to that email.
        CalendarAttendeeWire(
          name = a.name.ifEmpty { email },
          email = email,
          status = attendeeStatus(a.status),
          optional = a.type == TYPE_OPTIONAL,
          isSelf = accountEmail != null && email == accountEmail,
        )
      }
    // RSVP is reported only when the calendar's own account appears among the attendees.
    val selfAttendee = attendeeRows.firstOrNull { it.isSelf }
    // The key joins the event id with the start in seconds, so each recurring instance gets its
    // own key. The end is kept at least one minute after the start, so begin equal to end gives a
    // 60_000 ms span.
    return CalEvent(
      id = "ek:${instance.eventId}:${begin / 1000}",
      calendarId = calendar.id,
      rawEventId = instance.eventId,
      title = instance.title,
      start = begin,
      end = maxOf(end, begin + 60_000),
      allDay = instance.allDay,
      writable = calendar.writable,
      recurring = instance.recurring,
      joinUrl = meetingUrl,
      roomSlug = meetingRoom,
      attendeeEmails = attendeeRows.map { it.email }.filter { it.contains('@') }.distinct(),
      attendees = attendeeRows,
      source = CalSource.DEVICE,
      notes = instance.notes,
      location = location,
      startTimeZone = instance.timeZone,
      myResponse = if (selfAttendee != null) response(instance.selfStatus) else null,
      platform = MeetingPlatforms.inferred(meetingUrl, location, meetingRoom, ownHosts),
    )
  }

  // Group order: Google, other accounts, on-device ("On My ..."), then subscriptions.
  internal fun rank(title: String, source: CalSource): Int = when {
    // Rank 0 needs both the GOOGLE source and the exact title "Google".
    source == CalSource.GOOGLE && title == "Google" -> 0
    // This prefix matches both localGroupTitle values, so renaming those titles changes the order.
    source == CalSource.DEVICE && title.startsWith("On My ") -> 2
    source == CalSource.SUBSCRIPTION -> 3
    else -> 1
  }

  // Pure calendar-section ordering for pickers: sections by rank, then title, then
  // "source:title" as a stable tie-breaker; calendars inside a section by title, then id.
  fun orderedGroups(calendars: List<CalCalendar>): List<Pair<String, List<CalCalendar>>> =
    calendars.groupBy { it.groupTitle }.toList()
      .map { (title, cals) -> title to cals.sortedWith(compareBy({ it.title.lowercase() }, { it.id })) }
      .sortedWith(
        compareBy<Pair<String, List<CalCalendar>>> { rank(it.first, it.second.first().source) }
          .thenBy { it.first.lowercase() }
          .thenBy { "${it.second.first().source}:${it.first}" },
      )

  data class Row(
    val id: String,
    val accountName: String,
    val accountType: String,
    val title: String,
    val color: Int?,
    val writable: Boolean,
    // Owning account; trimmed and lower-cased into the calendar's account email (blank = none).
    val owner: String = "",
  )

  data class Instance(
    val eventId: String,
    val calendarRawId: String,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val recurring: Boolean,
    val location: String,
    val notes: String,
    val timeZone: String?,
    val selfStatus: Int,
  )

  data class Attendee(
    val name: String,
    val email: String,
    val status: Int,
    val type: Int,
  )

  // Returns the updated seen set and the sorted keys not seen before. With no keys nothing
  // changes; while seen is null the keys only seed the baseline and nothing is reported as new.
  fun adoptLocal(seen: Set<String>?, keys: Set<String>): Pair<Set<String>?, List<String>> =
    when {
      // With no keys the baseline stays as it is, even when null, so an empty read never seeds an
      // empty baseline.
      keys.isEmpty() -> seen to emptyList()
      // The first non-empty set only seeds the baseline, so existing items are not reported as
      // new.
      seen == null -> keys to emptyList()
      else -> (seen + keys) to (keys - seen).sorted()
    }
}
