/*
 * Turns calendar event data into what the calendar views draw and announce: fixed sizes and alpha
 * constants, 24-hour clock strings, locale-ordered dates, fill and fade alphas, colors and
 * localized labels. Most helpers are pure functions of their arguments, while the label helpers
 * read strings from the passed Context. describe combines the title, time, date, travel, RSVP and
 * platform helpers into one comma-separated accessibility sentence, so changing any of those
 * helpers also changes what screen readers hear. The object holds one shared formatter and no
 * mutable state.
 */
package work.starlings.android.workspace.calendar

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import work.starlings.android.Attendance
import work.starlings.android.CalEvent
import work.starlings.android.CalendarTravel
import work.starlings.android.R
import work.starlings.android.Rsvp
import work.starlings.contracts.CalendarMeetingPlatform
import work.starlings.contracts.CalendarSemanticRole

/** Shared presentation helpers for calendar views. */
object CalendarChrome {
    val stripeWidth = 3.dp
    val cornerRadius = 6.dp
    const val DEMOTED_ALPHA = 0.4f
    const val PAST_ALPHA = 0.72f

    /**
     * The gutter widens from 32dp to 48dp when a second time-zone column must fit.
     */
    fun gutterWidth(hasSecondaryZone: Boolean): Dp = (if (hasSecondaryZone) 48 else 32).dp
    /**
     * The pattern is fixed at 24 hours, so the output ignores the device's 12/24-hour setting and
     * locale, and one immutable formatter serves every call.
     */
    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * The instant becomes wall time in the given zone before formatting, so 0 ms in UTC gives
     * 00:00.
     */
    fun time(ms: Long, zone: ZoneId): String =
        clock.format(Instant.ofEpochMilli(ms).atZone(zone))

    fun date(
        day: LocalDate,
        skeleton: String,
        locale: Locale = Locale.getDefault(),
    ): String {
        // Android picks the locale's preferred order and punctuation for the skeleton's fields, so
        // callers pass field letters rather than a finished layout.
        val pattern = DateFormat.getBestDateTimePattern(locale, skeleton)
        return DateTimeFormatter.ofPattern(pattern, locale).format(day)
    }

    /**
     * Selection wins over the response: a selected declined event gets 0.32, an unselected
     * declined one 0.07, and anything else, including a null response, 0.18.
     */
    fun fillAlpha(response: Rsvp?, selected: Boolean = false): Float =
        when {
            selected -> 0.32f
            response == Rsvp.DECLINED -> 0.07f
            else -> 0.18f
        }

    /**
     * The two factors multiply, so a demoted past event draws at 0.4 × 0.72 = 0.288.
     */
    fun fade(event: CalEvent, now: Long): Float =
        (if (event.demoted) DEMOTED_ALPHA else 1f) *
            (if (event.isPast(now)) PAST_ALPHA else 1f)

    /**
     * toInt keeps the low 32 bits, so an ARGB value such as 0xFF336699 maps straight onto
     * Compose's packed Int color.
     */
    fun color(argb: Long): Color = Color(argb.toInt())

    fun rsvpLabel(context: Context, rsvp: Rsvp): String =
        when (rsvp) {
            Rsvp.ACCEPTED -> context.getString(R.string.cal_rsvp_accepted)
            Rsvp.TENTATIVE -> context.getString(R.string.cal_rsvp_tentative)
            Rsvp.DECLINED -> context.getString(R.string.cal_rsvp_declined)
            Rsvp.NEEDS_ACTION -> context.getString(R.string.cal_rsvp_pending)
        }

    fun title(context: Context, event: CalEvent): String =
        event.shownTitle ?: context.getString(R.string.cal_new_event)

    /**
     * Both ends are formatted as clock times in the same zone, so an event ending on a later day
     * shows no date.
     */
    fun timeRange(context: Context, event: CalEvent, zone: ZoneId): String =
        if (event.allDay) {
            context.getString(R.string.cal_all_day)
        } else {
            "${time(event.start, zone)} – ${time(event.end, zone)}"
        }

    /**
     * This returns null when validMinutes yields null, which lets callers leave the travel line
     * out.
     */
    fun travel(context: Context, minutes: Int?): String? =
        CalendarTravel.validMinutes(minutes)?.let {
            context.getString(R.string.cal_travel_minutes, it)
        }

    fun platformName(platform: CalendarMeetingPlatform): String =
        when (platform) {
            CalendarMeetingPlatform.STARLINGS -> "Starlings"
            CalendarMeetingPlatform.GOOGLE_MEET -> "Google Meet"
            CalendarMeetingPlatform.ZOOM -> "Zoom"
            CalendarMeetingPlatform.TEAMS -> "Teams"
            CalendarMeetingPlatform.WEBEX -> "Webex"
            // Any constant not listed, NONE included, falls through to the generic "Calendar"
            // label.
            CalendarMeetingPlatform.OTHER -> "Link"
            else -> "Calendar"
        }

    fun describe(
        context: Context,
        event: CalEvent,
        calendarName: String?,
        zone: ZoneId,
    ): String {
        // The title always comes first, and the parts follow in this fixed order, which is the
        // order a screen reader speaks them.
        val parts = mutableListOf(title(context, event))
        if (event.role == CalendarSemanticRole.GLOBAL_INTEREST) {
            parts += context.getString(R.string.cal_a11y_global)
        }
        if (event.demoted) {
            parts += context.getString(R.string.cal_a11y_hidden)
        }
        parts += if (event.allDay) {
            context.getString(R.string.cal_a11y_all_day)
        } else {
            context.getString(
                R.string.cal_a11y_range,
                time(event.start, zone),
                time(event.end, zone),
            )
        }
        // The spoken date comes from the start instant only.
        parts += date(CalendarDatesUi.day(event.start, zone), "EEEEdMMMM")
        if (!calendarName.isNullOrEmpty()) {
            parts += calendarName
        }
        if (event.location.isNotEmpty()) {
            parts += context.getString(R.string.cal_a11y_at, event.location)
        }
        // Travel is added only when a label exists.
        travel(context, event.travelTimeMinutes)?.let(parts::add)
        event.myResponse?.let { parts += rsvpLabel(context, it) }
        event.attendance?.let {
            parts += when (it) {
                Attendance.CONFIRMED ->
                    context.getString(R.string.cal_a11y_guests_confirmed)
                Attendance.PENDING -> context.getString(R.string.cal_a11y_guests_pending)
                Attendance.DECLINED -> context.getString(R.string.cal_a11y_guests_declined)
            }
        }
        if (event.recurring) {
            parts += context.getString(R.string.cal_a11y_repeating)
        }
        // NONE is skipped, so events without a platform never announce the fallback name.
        if (event.platform != CalendarMeetingPlatform.NONE) {
            parts += platformName(event.platform)
        }
        if (event.joinUrl.isNotEmpty()) {
            parts += context.getString(R.string.cal_a11y_link)
        }
        if (!event.writable) {
            parts += context.getString(R.string.cal_a11y_read_only)
        }
        return parts.joinToString(", ")
    }
}
