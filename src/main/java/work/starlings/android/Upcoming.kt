package work.starlings.android

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ---- Constants ----

object Upcoming {
    private const val DAY_MS = 24L * 60 * 60 * 1000
    /**
     * Ten minutes gives 600,000 ms, so a meeting at 10:00 becomes joinable at 09:50.
     */
    private const val JOIN_WINDOW_MS = UpcomingConfig.JOIN_WINDOW_MINUTES.toLong() * 60 * 1000
    private val placeholders = UpcomingConfig.placeholderTitles.toSet()
    private val clock = DateTimeFormatter.ofPattern("HH:mm")
    private val secondAccountCalendar = Regex("^acct:[^:]+:")

    // ---- Predicates ----

    /** True when the title names a real meeting (isn't a blank/placeholder). */
    fun hasRealMeetingTitle(title: String): Boolean =
        title.trim().lowercase() !in placeholders

    /** Join window: starts within JOIN_WINDOW_MS ahead, or in progress. */
    fun canJoin(event: UpcomingEvent, now: Long): Boolean {
        val start = parse(event.start) ?: return false
        val end = parse(event.end) ?: return false
        // End is exclusive, so at the end instant the meeting is no longer joinable.
        return start - JOIN_WINDOW_MS <= now && now < end
    }

    // ---- Classification ----

    /**
     * Builds the Upcoming plan from the member's events. `zone` is used for civil-day
     * comparison (calendar dates in the user's local date frame); defaults to the system zone.
     */
    fun classify(
        events: List<UpcomingEvent>,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        preferences: UpcomingPreferences = UpcomingPreferences(),
    ): UpcomingPlan {
        // Two days gives 172,800,000 ms past now.
        val horizonMs = preferences.horizonDays.toLong() * DAY_MS
        val today = civilDay(now, zone)
        val agenda = consolidate(events.filter { isMemberEvent(it) })
            .filter { onAgenda(it, now, horizonMs) }
            .sortedWith { a, b -> compareByStart(a, b) }
        val shown = agenda
            .filter { tierOf(it, now, today, zone) in setOf(UpcomingTier.NOW, UpcomingTier.TODAY, UpcomingTier.TOMORROW) }
        val tiers = shown.associate { it.id to tierOf(it, now, today, zone) }
        // Every tier gets an entry, possibly empty, so getValue on any tier cannot throw.
        val tiered = UpcomingTier.entries.associateWith { tier -> shown.filter { tiers[it.id] == tier } }
        // Focus is the earliest in-progress or today meeting; all-day and demoted events never
        // qualify.
        val focus = shown.firstOrNull { (tiers[it.id] == UpcomingTier.NOW || tiers[it.id] == UpcomingTier.TODAY) && !it.demoted && !it.allDay }
        val remaining = shown.filter { it.id != focus?.id }
        val following = remaining
            .filter { if (focus != null) tiers[it.id] == UpcomingTier.NOW || tiers[it.id] == UpcomingTier.TODAY else tiers[it.id] == UpcomingTier.TOMORROW }
            .take(preferences.homeFollowingRows)
        val homeIds = (listOfNotNull(focus) + following).filter { tiers[it.id] == UpcomingTier.NOW || tiers[it.id] == UpcomingTier.TODAY }.map { it.id }.toSet()
        // Today's list leaves out the meetings already shown on home.
        val allToday = (tiered.getValue(UpcomingTier.NOW) + tiered.getValue(UpcomingTier.TODAY))
            .filter { it.id !in homeIds }
        return UpcomingPlan(shown, tiers, tiered, focus, preferences, following, allToday)
    }

    fun heroLabel(plan: UpcomingPlan): String =
        if (plan.focus != null && plan.tiers[plan.focus.id] == UpcomingTier.NOW) "NOW" else "UPCOMING"

    /** Closed-day state: empty agenda, today only, or tomorrow's count and first start time. */
    fun closedDay(plan: UpcomingPlan, zone: ZoneId = ZoneId.systemDefault()): ClosedDay {
        if (plan.agenda.isEmpty()) return ClosedDay.Empty
        if (!plan.preferences.showTomorrow) return ClosedDay.Today
        val tomorrow = plan.tiered.getValue(UpcomingTier.TOMORROW)
        val first = tomorrow.firstOrNull() ?: return ClosedDay.Today
        val at = parse(first.start)?.let { clock.format(Instant.ofEpochMilli(it).atZone(zone)) }
        return ClosedDay.Tomorrow(tomorrow.size, at)
    }

    // ---- Member filter ----

    /**
     * Whether the event belongs to the member. Events without attendee data or without a
     * calendar id pass, as do "sub:" calendars. Otherwise only the primary calendar
     * (an "acct:<alias>:" prefix is stripped first) counts, and there the event is
     * dropped when the member (self) declined it.
     */
    fun isMemberEvent(e: UpcomingEvent): Boolean {
        val attendees = e.attendees ?: return true
        val cal = e.calendarId?.trim().orEmpty()
        if (cal.isEmpty()) return true
        if (cal.startsWith("sub:")) return true
        // "acct:work:primary" reduces to "primary"; any calendar other than primary or "sub:"
        // rejects the event.
        if (cal.replace(secondAccountCalendar, "") != "primary") return false
        // On the primary calendar, drop events the member declined.
        return attendees.none { it.isSelf && it.status == "declined" }
    }

    // ---- Helpers ----

    /** Among duplicate events, keep those from the first calendar seen, plus those without a calendar. */
    private fun consolidate(events: List<UpcomingEvent>): List<UpcomingEvent> =
        events
            .groupBy { fingerprint(it) }
            .values
            .flatMap { group ->
                val memberCalendar = group.firstNotNullOfOrNull { it.calendarId?.trim()?.takeIf(String::isNotEmpty) }
                // A group whose events all lack a calendar keeps every event.
                group.filter { memberCalendar == null || it.calendarId?.trim().isNullOrEmpty() || it.calendarId?.trim() == memberCalendar }
            }

    private fun fingerprint(e: UpcomingEvent): String {
        val cal = e.calendarId?.trim()
        val s = parse(e.start)
        val en = parse(e.end)
        // Events lacking a calendar or parseable times key on their own id, so they never merge
        // with other events.
        return if (cal.isNullOrEmpty() || s == null || en == null) "unparseable|${cal.orEmpty()}|${e.id}"
        else listOf(e.title.trim().lowercase(), s, en, e.allDay).joinToString("|")
    }

    private fun onAgenda(e: UpcomingEvent, now: Long, horizonMs: Long): Boolean {
        if (e.demoted || e.allDay) return false
        val end = parse(e.end) ?: return false
        // A meeting ending exactly now has already finished.
        if (end <= now || !hasRealMeetingTitle(e.title)) return false
        val start = parse(e.start)
        // An unparseable start still passes when the end is in the future.
        return start == null || start <= now + horizonMs
    }

    private fun tierOf(e: UpcomingEvent, now: Long, today: Long, zone: ZoneId): UpcomingTier {
        val s = parse(e.start) ?: return UpcomingTier.UNSCHEDULED
        if (!e.allDay && s <= now) return UpcomingTier.NOW  // in-progress timed meeting
        // Epoch-day difference compares calendar dates in the zone, so 23:30 today to 00:15 next
        // day is 1.
        val days = civilDay(s, zone) - today
        return when {
            // Earlier civil days also count as TODAY.
            days <= 0L -> UpcomingTier.TODAY
            days == 1L -> UpcomingTier.TOMORROW
            else -> UpcomingTier.AHEAD
        }
    }

    fun civilDay(ms: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toEpochDay()

    fun parse(value: String?): Long? {
        if (value.isNullOrEmpty()) return null
        // Strings without an offset or otherwise malformed yield null rather than throwing.
        return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
    }

    internal fun compareByStart(left: UpcomingEvent, right: UpcomingEvent): Int {
        val l = parse(left.start)
        val r = parse(right.start)
        // Ties fall back to id so the order is deterministic.
        if (l != null && r != null) return (if (l != r) l.compareTo(r) else left.id.compareTo(right.id))
        // Events with a parseable start sort first; the rest order by end, a missing end counting
        // as 0.
        if (l != null) return -1
        if (r != null) return 1
        val le = parse(left.end) ?: 0L
        val re = parse(right.end) ?: 0L
        return if (le != re) le.compareTo(re) else left.id.compareTo(right.id)
    }
}
