package work.starlings.android

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * The calendar's view layouts. Each one is identified by its [wire] string, which
 * [Companion.of] maps back to the layout.
 */
enum class CalendarLayout(val wire: String) {
    /** One day. */
    DAY("day"),

    /** Two days side by side. */
    TWO_DAY("twoDay"),

    /** Three days side by side. */
    THREE_DAY("threeDay"),

    /** A 42-day grid starting on the week start on or before the first of the anchor's month. */
    MONTH("month"),

    /** Seven days starting at the anchor. */
    AGENDA("agenda"),
    ;

    /**
     * The dates this layout renders for [anchor], in order. Day layouts start at the
     * anchor; MONTH starts at the [firstDayOfWeek] on or before the anchor's month start
     * and covers six full weeks; AGENDA covers the seven days from the anchor.
     */
    fun days(anchor: LocalDate, firstDayOfWeek: DayOfWeek): List<LocalDate> = when (this) {
        DAY -> run(anchor, 1)
        TWO_DAY -> run(anchor, 2)
        THREE_DAY -> run(anchor, 3)

        MONTH -> {
            // The 1st is kept when it already falls on firstDayOfWeek. If the 1st is a Wednesday
            // and weeks start on Monday, the grid starts two days earlier.
            val first = anchor.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
            // six rows of seven days
            run(first, 42)
        }

        AGENDA -> run(anchor, 7)
    }

    /**
     * The anchor moved one navigation step in [direction]: day layouts move by days,
     * month by calendar months, agenda by weeks.
     */
    fun step(anchor: LocalDate, direction: Int): LocalDate = when (this) {
        DAY, TWO_DAY, THREE_DAY -> anchor.plusDays(direction.toLong())
        // plusMonths clamps to the target month's length, so stepping from a 31st lands on the
        // 30th or the month's last day, and later steps keep that smaller day.
        MONTH -> anchor.plusMonths(direction.toLong())
        AGENDA -> anchor.plusWeeks(direction.toLong())
    }

    /**
     * A count of zero yields an empty list. Dates come back in ascending order, one day apart.
     */
    private fun run(start: LocalDate, count: Int): List<LocalDate> =
        (0 until count).map { start.plusDays(it.toLong()) }

    companion object {
        /** The layout whose [wire] equals [raw], or `null` for an unknown value. */
        fun of(raw: String?): CalendarLayout? = entries.firstOrNull { it.wire == raw }
    }
}
