package work.starlings.android.widgets

import java.time.Instant
import java.time.ZoneId

import work.starlings.android.Upcoming
import work.starlings.android.UpcomingEvent
import work.starlings.android.UpcomingPlan
import work.starlings.android.UpcomingPreferences
import work.starlings.android.UpcomingTier
import work.starlings.android.workspace.home.HomeFeed
import work.starlings.contracts.CalendarEventWire

/**
 * Turns the synced agenda into the widget's deterministic schedule. Pure: every function takes the
 * instants it needs as arguments, so the whole timeline is reproducible from (agenda, now).
 *
 * A widget cannot observe the clock passing, so its rendered state is a snapshot that only changes
 * when [entryDates] says it does.
 */
object WidgetAgenda {

    /**
     * A meeting's state changes this long before it starts, so that instant is an entry date.
     */
    const val COUNTDOWN_LEAD_MS = 10 * 60_000L

    private const val MINUTE_MS = 60_000L

    /** Entries a single refresh may schedule. */
    private const val MAX_ENTRIES = 240

    /**
     * A calendar row reshaped for the widget, or null when its dates don't parse or it has already
     * ended. Attendees are reduced to the first names of everyone but self.
     */
    fun meeting(e: CalendarEventWire, ownSlug: String?, now: Long): WidgetMeeting? {
        // The parsed start is discarded; this only rejects rows whose start doesn't parse.
        Upcoming.parse(e.start) ?: return null
        val end = Upcoming.parse(e.end) ?: return null
        // A meeting ending exactly at now counts as over and is dropped.
        if (end <= now) return null
        val join = when (val target = HomeFeed.joinTarget(e, ownSlug)) {
            is HomeFeed.JoinTarget.Room -> WidgetJoin(WidgetJoin.Kind.ROOM, target.link)
            is HomeFeed.JoinTarget.External -> WidgetJoin(WidgetJoin.Kind.EXTERNAL, target.url)
            // Your own room and rows with no join target both get no join action.
            HomeFeed.JoinTarget.OwnRoom, null -> null
        }
        return WidgetMeeting(
            id = e.id,
            title = e.title,
            start = e.start,
            end = e.end,
            calendar = e.calendarSummary,
            allDay = e.allDay,
            demoted = e.demoted,
            calendarId = e.calendarId.ifEmpty { null },
            isVideo = HomeFeed.isVideoMeeting(e),
            join = join,
            attendees = e.attendees.filterNot { it.isSelf }.map { firstName(it.name, it.email) },
        )
    }

    /** Member events still running or ahead, ordered by start. */
    fun meetings(raw: List<CalendarEventWire>, ownSlug: String?, now: Long): List<WidgetMeeting> =
        raw.filter { Upcoming.isMemberEvent(HomeFeed.upcoming(it)) }
            .mapNotNull { meeting(it, ownSlug, now) }
            .sortedBy { Upcoming.parse(it.start) }

    /**
     * Re-derive the plan for the given clock from the persisted meetings and row preference.
     */
    fun plan(file: WidgetAgendaFile?, now: Long, zone: ZoneId = ZoneId.systemDefault()): UpcomingPlan =
        Upcoming.classify(
            (file?.meetings ?: emptyList()).map { it.upcoming() },
            now,
            zone,
            UpcomingPreferences.normalize(file?.homeFollowingRows),
        )

    /** Rebuild display rows for planned items, preserving the planner's order. */
    fun rows(events: List<UpcomingEvent>, file: WidgetAgendaFile?): List<WidgetMeeting> {
        // If two persisted meetings share an id, the later one wins; planned ids with no persisted
        // row yield nothing.
        val byId = (file?.meetings ?: emptyList()).associateBy(WidgetMeeting::id)
        return events.mapNotNull { byId[it.id] }
    }

    /** The row for the plan's focus, if any. */
    fun focus(plan: UpcomingPlan, file: WidgetAgendaFile?): WidgetMeeting? =
        plan.focus?.let { rows(listOf(it), file).firstOrNull() }

    /** The Now tier followed by the Today tier, as display rows. */
    fun today(plan: UpcomingPlan, file: WidgetAgendaFile?): List<WidgetMeeting> =
        rows(plan.tiered.getValue(UpcomingTier.NOW) + plan.tiered.getValue(UpcomingTier.TODAY), file)

    /**
     * Whether this meeting shows a live countdown: only timed meetings in the Now or Today tier.
     */
    fun showsCountdown(m: WidgetMeeting, plan: UpcomingPlan): Boolean =
        !m.allDay &&
            (plan.tiers[m.id] == UpcomingTier.NOW || plan.tiers[m.id] == UpcomingTier.TODAY)

    /** A meeting is "in progress" once now has reached its start; an unparsable start never has. */
    fun hasStarted(m: WidgetMeeting, now: Long): Boolean =
        (Upcoming.parse(m.start) ?: Long.MAX_VALUE) <= now

    /** Like [clockTarget], but all-day meetings have nothing to count down to. */
    fun countdownTarget(m: WidgetMeeting, now: Long): Long? {
        if (m.allDay) return null
        // An unparsable start means the meeting has never started, so the result is null.
        return Upcoming.parse(if (hasStarted(m, now)) m.end else m.start)
    }

    /**
     * The epoch-ms a meeting's clock runs to: its END once it has started, otherwise its START.
     */
    fun clockTarget(m: WidgetMeeting, now: Long): Long? =
        Upcoming.parse(if (hasStarted(m, now)) m.end else m.start)

    /**
     * "Ana, Ben +3" — up to two first names, the rest rolled into a count.
     */
    fun whoLine(names: List<String>): String {
        val people = names.filter { it.isNotEmpty() }
        if (people.isEmpty()) return ""
        val shown = people.take(2).joinToString(", ")
        // Five names give "Ana, Ben +3"; two or fewer give no count.
        val hidden = people.size - minOf(people.size, 2)
        return if (hidden > 0) "$shown +$hidden" else shown
    }

    /**
     * The given name, or the email's local part when there is no display name.
     */
    fun firstName(name: String, email: String): String =
        name.trim().split(Regex("\\s+")).firstOrNull().orEmpty().ifEmpty { email.substringBefore('@') }

    /**
     * The sorted instants at which the widget's snapshot changes, starting with [now] itself and
     * capped at [MAX_ENTRIES].
     */
    fun entryDates(
        now: Long,
        meetings: List<WidgetMeeting>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Long> {
        // The sorted set keeps now first and merges duplicates, such as two meetings sharing a
        // boundary.
        val dates = sortedSetOf(now)

        for (meeting in meetings) {
            val start = Upcoming.parse(meeting.start) ?: continue
            val end = Upcoming.parse(meeting.end) ?: continue
            if (end <= now) continue
            // Lead-in, start and end of each meeting still ahead, each a second late.
            for (boundary in listOf(start - COUNTDOWN_LEAD_MS, start, end)) {
                // A lead-in already passed is skipped while the same meeting's start and end still
                // count.
                if (boundary > now) dates.add(boundary + 1_000)
            }
        }

        // The day boundary changes what counts as today.
        dates.add(nextMidnight(now, zone) + 1_000)

        // A clock ladder over the next 24 hours: every minute for the first hour, every five
        // minutes up to ten hours, then hourly.
        var tick = now + MINUTE_MS
        // The ladder adds 181 ticks: 60 one-minute steps up to an hour, 108 five-minute steps up
        // to ten hours, then 13 hourly. With now, that leaves 58 of the 240 slots for meeting
        // boundaries and midnight.
        while (tick < now + 24 * 60 * MINUTE_MS) {
            dates.add(tick)
            val elapsed = tick - now
            tick += when {
                elapsed < 60 * MINUTE_MS -> MINUTE_MS
                elapsed < 10 * 60 * MINUTE_MS -> 5 * MINUTE_MS
                else -> 60 * MINUTE_MS
            }
        }

        // Because the set is sorted, the cap drops the latest instants first. The ladder
        // guarantees an entry after now, so nextRefresh always finds one.
        return dates.take(MAX_ENTRIES)
    }

    /** The next snapshot change — where the platform should be woken for the next refresh. */
    fun nextRefresh(
        now: Long,
        meetings: List<WidgetMeeting>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long = entryDates(now, meetings, zone).first { it > now }

    /**
     * On a day whose midnight falls in a daylight-saving gap, atStartOfDay returns the first valid
     * instant of that day.
     */
    fun nextMidnight(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(now).atZone(zone)
            .toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
}
