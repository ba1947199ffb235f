package work.starlings.android.widgets

import android.content.Context
import work.starlings.android.R
import work.starlings.android.Upcoming
import work.starlings.android.workspace.home.HomeClock
import work.starlings.android.workspace.home.HomeText

/**
 * Widget countdown labels, formatted through the shared HomeText formatter.
 */
internal object WidgetText {
    /** "4h 32m": the live countdown line, or the all-day state. */
    fun timer(context: Context, m: WidgetMeeting, now: Long): String {
        // A meeting with no countdown target shows the all-day label.
        val target = WidgetAgenda.countdownTarget(m, now)
            ?: return context.getString(R.string.widget_all_day)
        // If the span cannot be formatted, this also falls back to the all-day label.
        return HomeText.span(context, HomeClock.compactDuration(target, now))
            ?: context.getString(R.string.widget_all_day)
    }

    /** "to go" until the meeting has started, "left" while it runs. */
    fun unit(context: Context, m: WidgetMeeting, now: Long): String =
        context.getString(
            if (WidgetAgenda.hasStarted(m, now)) R.string.widget_left else R.string.widget_to_go,
        )

    /** "Starts 2:00 PM" / "Ends 2:00 PM": the semantic clock line. */
    fun clockLine(context: Context, m: WidgetMeeting, now: Long): String {
        val target = WidgetAgenda.clockTarget(m, now)
        // With no clock target, the time slot is filled with an empty string.
        val time = target?.let(HomeClock::time).orEmpty()
        return context.getString(
            if (WidgetAgenda.hasStarted(m, now)) R.string.widget_ends
            else R.string.widget_starts,
            time,
        )
    }

    /** The row's trailing label for its later meetings. */
    fun rowWhen(context: Context, m: WidgetMeeting, showsCountdown: Boolean, now: Long): String {
        // An unparseable start is still passed to the countdown. The day-time path then yields "".
        val start = Upcoming.parse(m.start)
        return if (showsCountdown) {
            HomeText.countdown(
                context,
                HomeClock.relativeCountdown(start, Upcoming.parse(m.end), now),
            )
        } else {
            start?.let { HomeText.dayTime(context, it, now) }.orEmpty()
        }
    }

    /** "{n} overdue · {n} due today". */
    fun workSummary(context: Context, rows: List<WidgetWorkRow>): String {
        // Zero counts are dropped, so with nothing overdue and nothing due today the summary is
        // "".
        val (overdue, today) = WidgetWork.counts(rows)
        return listOfNotNull(
            overdue.takeIf { it > 0 }?.let { context.getString(R.string.home_overdue_count, it) },
            today.takeIf { it > 0 }?.let { context.getString(R.string.home_due_today_count, it) },
        ).joinToString(" · ")
    }
}
