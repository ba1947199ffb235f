package work.starlings.android.workspace.calendar

import androidx.annotation.StringRes
import java.time.DayOfWeek
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

import work.starlings.android.R
import work.starlings.contracts.BookingDayHours
import work.starlings.contracts.BookingSettingsResponse
import work.starlings.contracts.BookingSettingsUpdate
import work.starlings.contracts.BookingWeeklyHours

/**
 * Booking-settings helpers that are plain arithmetic rather than Compose: the
 * numeric fields with their ranges, clock labels for minutes since midnight,
 * the default working week, and per-day access to weekly hours.
 *
 * Times are counted in minutes since midnight.
 */
internal object BookingHours {
    /**
     * Ordered Mon..Sun, not by the locale's week.
     */
    enum class Weekday(val day: DayOfWeek) {
        MON(DayOfWeek.MONDAY),
        TUE(DayOfWeek.TUESDAY),
        WED(DayOfWeek.WEDNESDAY),
        THU(DayOfWeek.THURSDAY),
        FRI(DayOfWeek.FRIDAY),
        SAT(DayOfWeek.SATURDAY),
        SUN(DayOfWeek.SUNDAY),
        ;

        fun label(locale: Locale = Locale.getDefault()): String =
            day.getDisplayName(TextStyle.SHORT, locale)
    }

    /** A numeric setting with its allowed range and how to read and write it on an update. */
    data class NumberField(
        @StringRes val label: Int,
        val range: IntRange,
        val get: (BookingSettingsUpdate) -> Long,
        val set: (BookingSettingsUpdate, Long) -> BookingSettingsUpdate,
    ) {
        /**
         * The range bounds are widened to Long; for meeting length (15..240), 300 becomes 240 and
         * 5 becomes 15.
         */
        fun clamped(value: Long): Long = value.coerceIn(range.first.toLong(), range.last.toLong())
    }

    /**
     * Notice is counted in hours, so 168 caps it at one week; max days is in days, and the other
     * three ranges are in minutes.
     */
    val numberFields: List<NumberField> =
        listOf(
            NumberField(R.string.booking_meeting_length, 15..240, { it.durationMinutes }) { u, v ->
                u.copy(durationMinutes = v)
            },
            NumberField(R.string.booking_slot_step, 5..240, { it.slotStepMinutes }) { u, v ->
                u.copy(slotStepMinutes = v)
            },
            NumberField(R.string.booking_buffer, 0..120, { it.bufferMinutes }) { u, v ->
                u.copy(bufferMinutes = v)
            },
            NumberField(R.string.booking_notice, 0..168, { it.minNoticeHours }) { u, v ->
                u.copy(minNoticeHours = v)
            },
            NumberField(R.string.booking_max_days, 1..365, { it.maxBookingDays }) { u, v ->
                u.copy(maxBookingDays = v)
            },
        )

    /** 00:00 up to 23:45 in 15-minute steps. */
    val clockMinutes: List<Int> = (0 until 1440 step 15).toList()

    /**
     * For example, 570 gives "09:30"; 1440 would give "24:00", but clockMinutes never produces it.
     */
    fun clock(minute: Int): String = String.format("%02d:%02d", minute / 60, minute % 60)

    /**
     * 9 * 60 = 540 and 17 * 60 = 1020, which is 09:00 to 17:00.
     */
    private val workday = BookingDayHours(enabled = true, startMinute = 9 * 60L, endMinute = 17 * 60L)
    /**
     * These are the same hours as a workday but disabled, so turning on a weekend day starts it at
     * 09:00 to 17:00.
     */
    private val weekend = BookingDayHours(enabled = false, startMinute = 9 * 60L, endMinute = 17 * 60L)

    val defaultWeek: BookingWeeklyHours =
        BookingWeeklyHours(
            sun = weekend,
            mon = workday,
            tue = workday,
            wed = workday,
            thu = workday,
            fri = workday,
            sat = weekend,
        )

    /**
     * The when covers every Weekday without an else, so a new constant will not compile until it
     * is mapped here and in replacing.
     */
    fun hours(
        week: BookingWeeklyHours,
        day: Weekday,
    ): BookingDayHours =
        when (day) {
            Weekday.SUN -> week.sun
            Weekday.MON -> week.mon
            Weekday.TUE -> week.tue
            Weekday.WED -> week.wed
            Weekday.THU -> week.thu
            Weekday.FRI -> week.fri
            Weekday.SAT -> week.sat
        }

    /**
     * Returns a new week and leaves the passed one unchanged.
     */
    fun replacing(
        week: BookingWeeklyHours,
        day: Weekday,
        hours: BookingDayHours,
    ): BookingWeeklyHours =
        when (day) {
            Weekday.SUN -> week.copy(sun = hours)
            Weekday.MON -> week.copy(mon = hours)
            Weekday.TUE -> week.copy(tue = hours)
            Weekday.WED -> week.copy(wed = hours)
            Weekday.THU -> week.copy(thu = hours)
            Weekday.FRI -> week.copy(fri = hours)
            Weekday.SAT -> week.copy(sat = hours)
        }

    /**
     * Turns loaded settings into an editable update, falling back to [zone]
     * and [defaultWeek] where the response has no timezone or weekly hours.
     */
    fun draft(
        from: BookingSettingsResponse,
        zone: ZoneId = ZoneId.systemDefault(),
    ): BookingSettingsUpdate =
        BookingSettingsUpdate(
            active = from.active,
            durationMinutes = from.durationMinutes,
            bufferMinutes = from.bufferMinutes,
            minNoticeHours = from.minNoticeHours,
            maxBookingDays = from.maxBookingDays,
            slotStepMinutes = from.slotStepMinutes,
            timezone = from.timezone ?: zone.id,
            weeklyHours = from.weeklyHours ?: defaultWeek,
        )

    /**
     * The known zone ids sorted, with [current] put in front when it is not
     * among them.
     */
    fun timeZoneOptions(
        current: String?,
        known: Collection<String> = ZoneId.getAvailableZoneIds(),
    ): List<String> {
        val sorted = known.sorted()
        // A saved zone missing from the known ids stays selectable; it goes first rather than in
        // sorted order.
        return if (current != null && current !in sorted) listOf(current) + sorted else sorted
    }

    /**
     * The booking page path for [room], or null when there is no room.
     */
    fun bookingPath(room: String?): String? = room?.let { "/book/$it" }
}
