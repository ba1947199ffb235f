package work.starlings.android.widgets

import java.time.ZoneId
import work.starlings.android.Upcoming

/** Rules for the countdown alert on the focus meeting. */
object MeetingCountdownRules {

    /** Warning lead times, in minutes. */
    val leadChoices = listOf(15, 30, 60, 120, 240)

    const val DEFAULT_LEAD_MINUTES = 60

    private const val MINUTE_MS = 60_000L

    /** What the countdown should show right now. Exactly one of [Show] or [None]. */
    sealed interface Plan {
        /** Nothing to count. */
        data object None : Plan

        /**
         * Counting down to whatever is current, which is the start while the
         * start is ahead and the end once the meeting has begun.
         */
        data class Show(
            val meeting: WidgetMeeting,
            val start: Long,
            val end: Long,
            val started: Boolean,
        ) : Plan {
            /**
             * Once the meeting has begun, the countdown runs to its end rather than to a start
             * already in the past.
             */
            val target: Long get() = if (started) end else start
        }
    }

    /** The reason the alert is not eligible right now, or null when it is. */
    fun ineligibilityReason(
        meeting: WidgetMeeting?,
        now: Long,
        enabled: Boolean,
        leadMs: Long,
    ): String? = when {
        !enabled -> "alerts off in Settings"
        meeting == null -> "no focus meeting"
        else -> {
            val start = Upcoming.parse(meeting.start)
            val end = Upcoming.parse(meeting.end)
            when {
                start == null || end == null -> "focus has no start or end"
                end <= now -> "focus already ended"
                // With a 60-minute lead, a start 90 minutes away is ineligible and reads "focus
                // starts in 90 min, lead is 60 min". Minutes are truncated.
                start > now + leadMs ->
                    "focus starts in ${(start - now) / MINUTE_MS} min, lead is ${leadMs / MINUTE_MS} min"
                else -> null
            }
        }
    }

    fun plan(
        file: WidgetAgendaFile?,
        now: Long,
        enabled: Boolean,
        leadMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Plan {
        val meeting = WidgetAgenda.focus(WidgetAgenda.plan(file, now, zone), file)
        // A null reason means the meeting and both times are present, so the lines below only
        // recover the non-null values.
        if (ineligibilityReason(meeting, now, enabled, leadMs) != null) return Plan.None
        meeting ?: return Plan.None
        val start = Upcoming.parse(meeting.start) ?: return Plan.None
        val end = Upcoming.parse(meeting.end) ?: return Plan.None
        // A start equal to now counts as started.
        return Plan.Show(meeting, start, end, started = start <= now)
    }

    /**
     * The next instant the plan may change: an alert lead is reached, a meeting
     * starts or a meeting ends, or the next local midnight when that comes
     * first. Plus a second, so the change has already happened when checked.
     */
    fun nextChange(
        file: WidgetAgendaFile?,
        now: Long,
        leadMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long {
        // Midnight caps the wait, so the plan is redone when the day rolls over even with no
        // meetings.
        var next = WidgetAgenda.nextMidnight(now, zone)
        for (meeting in file?.meetings ?: emptyList()) {
            val start = Upcoming.parse(meeting.start) ?: continue
            val end = Upcoming.parse(meeting.end) ?: continue
            // Start minus lead is when the alert becomes eligible. Only instants strictly after
            // now count.
            for (candidate in listOf(start - leadMs, start, end)) {
                if (candidate > now && candidate < next) next = candidate
            }
        }
        // For a start at 10:00:00, the check runs at 10:00:01, when start <= now already holds.
        return next + 1_000L
    }
}
