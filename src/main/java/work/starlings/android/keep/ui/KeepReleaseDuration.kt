package work.starlings.android.keep.ui

import androidx.annotation.StringRes
import work.starlings.android.R

/**
 * Release durations in seconds, each with its display label.
 */
enum class KeepReleaseDuration(
    val seconds: Int,
    @param:StringRes val label: Int,
) {
    /**
     * 900 s is 15 min, 3600 is 1 h, 14400 is 4 h, 86400 is 24 h.
     */
    QUARTER_HOUR(900, R.string.keep_release_15_minutes),
    HOUR(3600, R.string.keep_release_1_hour),
    FOUR_HOURS(14400, R.string.keep_release_4_hours),
    DAY(86400, R.string.keep_release_24_hours),
}
