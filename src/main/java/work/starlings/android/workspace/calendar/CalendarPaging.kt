package work.starlings.android.workspace.calendar

import kotlin.math.abs

/**
 * The pure decisions behind paging by a swipe: where the drag sits, and which way the calendar
 * steps.
 */
internal object CalendarPaging {
    /** Divisor of the page width a drag must cross to commit on distance alone. */
    private const val COMMIT_FRACTION = 3f

    /** Pull resistance past one full page width. */
    private const val OVERDRAG = 0.25f

    /** Release velocity, in dp/s, that commits a swipe that travelled too little. */
    const val FLING_DP_PER_SECOND = 600f

    /** The rendered offset for [translation], resisted once it passes the page width. */
    fun rubberBanded(
        translation: Float,
        width: Float,
    ): Float {
        if (abs(translation) <= width) return translation
        val sign = if (translation < 0) -1f else 1f
        return sign * (width + (abs(translation) - width) * OVERDRAG)
    }

    /** The period step the gesture earns: `-1` steps one back, `1` one forward, `0` springs home. */
    fun direction(
        translation: Float,
        velocity: Float,
        width: Float,
        fling: Float,
    ): Int =
        when {
            translation < -width / COMMIT_FRACTION || velocity < -fling -> 1

            translation > width / COMMIT_FRACTION || velocity > fling -> -1

            else -> 0
        }
}
