package work.starlings.android.workspace.home

import android.content.Context
import android.text.format.DateUtils
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import work.starlings.android.CalendarTravel
import work.starlings.android.ClosedDay
import work.starlings.android.R
import work.starlings.android.Upcoming
import work.starlings.android.UpcomingPlan
import work.starlings.android.api.PublicEvent
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarAttendeeWire
import work.starlings.contracts.CalendarEventWire

/**
 * Locale-aware text for the home screen.
 *
 * Dates are formatted with `DateTimeFormatter` patterns in Portuguese (Brazil)
 * or British English, picked from the first configured locale; everything
 * else comes from string resources. Day and countdown decisions are made by
 * [HomeClock].
 */
internal object HomeText {
    /**
     * Portuguese (Brazil) for a "pt" locale, British English otherwise.
     */
    fun locale(context: Context): Locale {
        // Only the language of the first configured locale is checked, so any "pt" region also
        // gets Brazilian Portuguese, and every other language falls back to British English.
        val preferred = context.resources.configuration.locales[0]
        return Locale.forLanguageTag(
            when {
                preferred.language == "pt" -> "pt-BR"
                else -> "en-GB"
            },
        )
    }

    /**
     * This is safe to compare by language alone because locale() only ever returns "pt-BR" or
     * "en-GB".
     */
    private fun Locale.portuguese(): Boolean = language == "pt"

    fun homeDate(
        context: Context,
        date: LocalDate,
    ): String {
        val locale = locale(context)
        // This gives the full weekday, the day number and the full month name. Portuguese adds a
        // comma after the weekday and "de" before the month; English uses no comma.
        return DateTimeFormatter.ofPattern(if (locale.portuguese()) "EEEE, d 'de' MMMM" else "EEEE d MMMM", locale).format(date)
    }

    fun span(
        context: Context,
        span: Span,
    ): String =
        when (span) {
            Span.Now -> context.getString(R.string.home_span_now)
            is Span.Minutes -> context.getString(R.string.home_minutes, span.minutes)
            is Span.Hours -> context.getString(R.string.home_hours, span.hours)
            is Span.HoursMinutes -> context.getString(R.string.home_hours_minutes, span.hours, span.minutes)
        }

    fun countdown(
        context: Context,
        countdown: Countdown,
    ): String =
        when (countdown) {
            is Countdown.Until -> context.getString(R.string.home_in, span(context, countdown.span))
            is Countdown.EndsIn -> context.getString(R.string.home_ends_in, span(context, countdown.span))
            Countdown.Ended -> context.getString(R.string.home_ended)
        }

    fun countdown(
        context: Context,
        event: CalendarEventWire,
        nowMs: Long,
    ): String = countdown(context, HomeClock.relativeCountdown(Upcoming.parse(event.start), Upcoming.parse(event.end), nowMs))

    /** Today or tomorrow with the clock time, otherwise a short date followed by the clock time. */
    fun dayTime(
        context: Context,
        epochMs: Long,
        nowMs: Long,
    ): String {
        val locale = locale(context)
        // HomeClock decides whether the instant falls today, tomorrow or later, and it supplies
        // the clock text and the date.
        val label = HomeClock.dayTime(epochMs, nowMs)
        return when (label.day) {
            DayTime.Day.TODAY -> context.getString(R.string.home_today_at, label.clock)
            DayTime.Day.TOMORROW -> context.getString(R.string.home_tomorrow_at, label.clock)
            DayTime.Day.OTHER -> {
                // Dates beyond tomorrow use abbreviated weekday and month names, so the clock time
                // still fits on the line.
                val day =
                    DateTimeFormatter
                        .ofPattern(if (locale.portuguese()) "EEE, d 'de' MMM" else "EEE d MMM", locale)
                        .format(label.date)
                "$day ${label.clock}"
            }
        }
    }

    /**
     * A summary line under an event title: its start, then (with [withContext])
     * the calendar name and the subject title when there is one, then the
     * travel time when it is valid.
     */
    fun schedule(
        context: Context,
        event: CalendarEventWire,
        nowMs: Long,
        withContext: Boolean,
    ): String {
        val parts = mutableListOf<String>()
        // An unparseable or missing start leaves the time part out instead of failing the whole
        // line.
        Upcoming.parse(event.start)?.let { parts += dayTime(context, it, nowMs) }
        if (withContext) {
            if (event.calendarSummary.isNotEmpty()) parts += event.calendarSummary
            event.subject?.let { parts += it.title }
        }
        // CalendarTravel.validMinutes decides which minute values are shown. A null or rejected
        // value adds nothing.
        CalendarTravel.validMinutes(event.travelTimeMinutes?.toInt())?.let {
            parts += context.getString(R.string.home_travel, it)
        }
        // If no part survives, the result is an empty string.
        return parts.joinToString(" \u00b7 ")
    }

    /** The platform's action title followed by the countdown. */
    fun joinTitle(
        context: Context,
        event: CalendarEventWire,
        nowMs: Long,
    ): String {
        val action = HomeFeed.actionTitle(event.platform)
        return "$action \u00b7 ${countdown(context, event, nowMs)}"
    }

    /** The "upcoming" label when the plan's hero is upcoming, the "now" label otherwise. */
    fun heroLabel(
        context: Context,
        plan: UpcomingPlan,
    ): String =
        context.getString(
            if (Upcoming.heroLabel(plan) == "UPCOMING") R.string.home_upcoming else R.string.home_now,
        )

    /** What the screen says once the agenda has run out. */
    fun closedDay(
        context: Context,
        plan: UpcomingPlan,
    ): String =
        when (val closed = Upcoming.closedDay(plan)) {
            ClosedDay.Empty -> context.getString(R.string.home_closed_empty)
            ClosedDay.Today -> context.getString(R.string.home_closed_today)
            is ClosedDay.Tomorrow ->
                when {
                    // Order matters here. The single-with-time case must come before the general
                    // time case, or one event would get the plural string.
                    closed.count == 1 && closed.time != null ->
                        context.getString(R.string.home_closed_one_at, closed.time)
                    closed.time != null ->
                        context.getString(R.string.home_closed_many_at, closed.count, closed.time)
                    closed.count == 1 -> context.getString(R.string.home_closed_one)
                    else -> context.getString(R.string.home_closed_many, closed.count)
                }
        }

    /**
     * When and where a public event takes place, joined with a middle dot.
     * All-day events show their date; others show the start (or the date when
     * there is no start). A part that can't be parsed or is blank is left out.
     */
    fun eventSchedule(
        context: Context,
        event: PublicEvent,
        nowMs: Long,
    ): String {
        val locale = locale(context)
        val date =
            if (event.isAllDay) {
                // A malformed all-day date becomes null, so only the place is shown.
                runCatching { LocalDate.parse(event.date) }.getOrNull()?.let { day ->
                    DateTimeFormatter
                        .ofPattern(if (locale.portuguese()) "d 'de' MMM 'de' yyyy" else "d MMM yyyy", locale)
                        .format(day)
                }
            } else {
                // A timed event without startsAt falls back to its date field.
                Upcoming.parse(event.startsAt ?: event.date)?.let { dayTime(context, it, nowMs) }
            }
        // Whitespace-only locations are dropped rather than adding a separator.
        val place = event.location?.trim().orEmpty()
        // Both parts may be missing, and then the result is "".
        return listOfNotNull(date, place.ifEmpty { null })
            .joinToString(" \u00b7 ")
    }

    /** Relative age of a note at minute resolution; future timestamps read as now, unparseable ones as "". */
    fun noteAge(
        createdAt: String,
        nowMs: Long,
    ): String {
        // An unparseable timestamp gives an empty label rather than throwing.
        val postedAt = Upcoming.parse(createdAt) ?: return ""
        return DateUtils
            .getRelativeTimeSpanString(
                minOf(postedAt, nowMs),
                nowMs,
                DateUtils.MINUTE_IN_MILLIS,
            ).toString()
    }

    /** The human reading of how one attendee replied. */
    fun reply(
        context: Context,
        attendee: CalendarAttendeeWire,
    ): String =
        context.getString(
            when (attendee.status) {
                CalendarAttendeeStatus.ACCEPTED -> R.string.home_rsvp_accepted
                CalendarAttendeeStatus.DECLINED -> R.string.home_rsvp_declined
                CalendarAttendeeStatus.TENTATIVE -> R.string.home_rsvp_tentative
                CalendarAttendeeStatus.NEEDS_ACTION -> R.string.home_rsvp_pending
                else -> R.string.home_rsvp_unknown
            },
        )

    /** Today's date in [zone], the device zone by default. */
    fun today(zone: ZoneId = ZoneId.systemDefault()): LocalDate = Instant.now().atZone(zone).toLocalDate()
}
