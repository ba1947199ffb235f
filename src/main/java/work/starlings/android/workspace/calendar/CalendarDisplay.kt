/*
 * Holds the calendar's visible day range, default event length, snap step, hour row height,
 * declined and hidden visibility, and an optional second time zone, and converts these to and from
 * a loosely typed settings map. read checks each entry, clamping hours and heights and falling
 * back to defaults for missing, mistyped or unlisted values, while entries writes the fields back
 * under the same keys. The with methods return copies that re-clamp the edited value. Companion
 * helpers also pick the opening layout from stored view names, map layouts back to those names,
 * and shift a wall hour into another zone.
 */
package work.starlings.android.workspace.calendar

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min
import work.starlings.android.CalendarLayout
import work.starlings.android.CalendarValues

/**
 * Visible-hour and grid preferences for the calendar, read from and written
 * back to the shared settings map.
 */
data class CalendarDisplay(
    val dayStartHour: Int = DEFAULT_START,
    val dayEndHour: Int = DEFAULT_END,
    val durationMinutes: Int = DEFAULT_DURATION,
    val snapMinutes: Int = DEFAULT_SNAP,
    val hourHeight: Float = DEFAULT_HOUR_HEIGHT,
    val showsDeclined: Boolean = true,
    val showsHidden: Boolean = false,
    val secondaryZoneId: String? = null,
) {
    /** The secondary zone, or null when unset or unknown. */
    val secondaryZone: CalendarValues.ScheduleZone?
        get() = secondaryZoneId?.let { id ->
            CalendarValues.scheduleTimeZones.firstOrNull { it.id == id }
        }

    /** Pushes the end hour past the start hour where the day allows it. */
    fun withStartHour(hour: Int): CalendarDisplay {
        // The start is clamped to 0..23 first; if the old end no longer lies after it, the end
        // moves to the next hour, capped at 23. With start 23 and end 20, both become 23.
        val clamped = clampHour(hour)
        return copy(
            dayStartHour = clamped,
            dayEndHour = if (dayEndHour <= clamped) min(23, clamped + 1) else dayEndHour,
        )
    }

    /**
     * The end is clamped to 0..23 and then raised to at least one past the current start, so start
     * 8 with a request of 5 gives 9.
     */
    fun withEndHour(hour: Int): CalendarDisplay =
        copy(dayEndHour = max(clampHour(hour), dayStartHour + 1))

    /**
     * Values outside 24..160 are pinned to the nearest bound, so 200f becomes 160f.
     */
    fun withHourHeight(height: Float): CalendarDisplay =
        copy(hourHeight = clampHourHeight(height))

    /** Writable setting entries; the secondary-zone value is null when absent. */
    fun entries(): Map<String, Any?> = mapOf(
        KEY_START to dayStartHour,
        KEY_END to dayEndHour,
        KEY_DURATION to durationMinutes,
        KEY_SNAP to snapMinutes,
        KEY_HOUR_HEIGHT to hourHeight,
        KEY_DECLINED to showsDeclined,
        KEY_HIDDEN to showsHidden,
        KEY_SECONDARY to secondaryZoneId,
    )

    companion object {
        const val DEFAULT_START = 8
        const val DEFAULT_END = 20
        const val DEFAULT_DURATION = 60
        const val DEFAULT_SNAP = 15
        const val DEFAULT_HOUR_HEIGHT = 48f

        // read accepts only values in these lists; a stored 20-minute duration reverts to 60.
        val durationChoices = listOf(15, 30, 45, 60, 90)
        val snapChoices = listOf(5, 10, 15, 30)

        // read and entries share these keys, so a map written by entries reads back to an equal
        // value.
        const val KEY_START = "meet.calendar.dayStartHour"
        const val KEY_END = "meet.calendar.dayEndHour"
        const val KEY_DURATION = "meet.calendar.defaultDurationMinutes"
        const val KEY_SNAP = "meet.calendar.snapMinutes"
        const val KEY_DECLINED = "meet.calendar.showsDeclined"
        const val KEY_HIDDEN = "meet.calendar.showsHidden"
        const val KEY_HOUR_HEIGHT = "meet.calendar.hourHeight"
        const val KEY_SECONDARY = "meet.calendar.secondaryTimeZone"

        /** Default-view keys, kept out of [KEYS]. */
        const val KEY_DEFAULT_VIEW = "meet.calendar.defaultView"
        const val KEY_MOBILE_DEFAULT_VIEW = "meet.calendar.mobileDefaultView"
        // The eight keys written by entries; the two view keys are read only by openingLayout.
        val KEYS = setOf(
            KEY_START, KEY_END, KEY_DURATION, KEY_SNAP,
            KEY_DECLINED, KEY_HIDDEN, KEY_HOUR_HEIGHT, KEY_SECONDARY,
        )

        const val MIN_HOUR_HEIGHT = 24f
        const val MAX_HOUR_HEIGHT = 160f
        const val HOUR_HEIGHT_STEP = 4f

        fun clampHour(value: Int): Int = value.coerceIn(0, 23)

        fun clampHourHeight(value: Float): Float =
            value.coerceIn(MIN_HOUR_HEIGHT, MAX_HOUR_HEIGHT)

        /** Multiplicative zoom, clamped to the allowed hour heights. */
        fun zoomed(base: Float, scale: Float): Float = clampHourHeight(base * scale)

        /** Silently ignores malformed values; unknown choices fall back to defaults. */
        fun read(values: Map<String, Any?>): CalendarDisplay {
            // The end is forced past the start after clamping, so a stored start 10 with end 9
            // reads as 10 to 11.
            val start = clampHour(asInt(values[KEY_START]) ?: DEFAULT_START)
            val end = max(clampHour(asInt(values[KEY_END]) ?: DEFAULT_END), start + 1)
            val duration = asInt(values[KEY_DURATION])?.takeIf { it in durationChoices } ?: DEFAULT_DURATION
            val snap = asInt(values[KEY_SNAP])?.takeIf { it in snapChoices } ?: DEFAULT_SNAP
            // Any Number type is accepted and converted to Float before clamping; a string or
            // missing value gives 48f.
            val height = (values[KEY_HOUR_HEIGHT] as? Number)?.toFloat()
                ?.let(::clampHourHeight) ?: DEFAULT_HOUR_HEIGHT
            // An id that matches no known schedule zone is dropped to null rather than kept.
            val secondary = (values[KEY_SECONDARY] as? String)
                ?.takeIf { id -> CalendarValues.scheduleTimeZones.any { it.id == id } }
            return CalendarDisplay(
                dayStartHour = start,
                dayEndHour = end,
                durationMinutes = duration,
                snapMinutes = snap,
                hourHeight = height,
                showsDeclined = values[KEY_DECLINED] as? Boolean ?: true,
                showsHidden = values[KEY_HIDDEN] as? Boolean ?: false,
                secondaryZoneId = secondary,
            )
        }

        /** Opening layout: mobile preference, then the shared default view, then screen size. */
        fun openingLayout(
            values: Map<String, Any?>,
            tablet: Boolean = false,
        ): CalendarLayout {
            // A layout parsed from the mobile key wins outright, so the shared key and the tablet
            // flag are ignored.
            CalendarLayout.of(values[KEY_MOBILE_DEFAULT_VIEW] as? String)?.let { return it }
            return when (values[KEY_DEFAULT_VIEW] as? String) {
                "week" -> CalendarLayout.THREE_DAY
                "month" -> CalendarLayout.MONTH
                // The tablet flag matters only when the shared key is missing or not a string; an
                // unknown string still gives DAY.
                null -> if (tablet) CalendarLayout.THREE_DAY else CalendarLayout.DAY
                else -> CalendarLayout.DAY
            }
        }

        /** A tablet has a smallestScreenWidthDp of at least 600. */
        fun isTablet(context: Context): Boolean =
            context.resources.configuration.smallestScreenWidthDp >= 600

        /** The shared view name a layout maps to. */
        fun sharedView(layout: CalendarLayout): String = when (layout) {
            CalendarLayout.DAY -> "day"
            CalendarLayout.MONTH -> "month"
            // Three layouts collapse to "week", and openingLayout turns "week" back into
            // THREE_DAY, so two-day and agenda do not survive a round trip through the shared
            // view.
            CalendarLayout.TWO_DAY, CalendarLayout.THREE_DAY, CalendarLayout.AGENDA -> "week"
        }

        /** The hour a viewer wall hour falls on in a second zone for `day`. */
        fun secondaryHour(
            hour: Int,
            day: LocalDate,
            viewer: ZoneId,
            other: ZoneId,
        ): Int = day.atStartOfDay()
            .plusHours(hour.toLong())
            .atZone(viewer)
            .toInstant()
            .atZone(other)
            .hour

        // toInt truncates, so a stored 9.7 reads as 9.
        private fun asInt(value: Any?): Int? = (value as? Number)?.toInt()
    }
}
