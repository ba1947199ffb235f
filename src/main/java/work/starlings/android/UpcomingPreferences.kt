/*
 * Holds display settings for the upcoming view, defaulting to UpcomingConfig values.
 */
package work.starlings.android

data class UpcomingPreferences(
    val horizonDays: Int = UpcomingConfig.HORIZON_DAYS,
    val homeFollowingRows: Int = UpcomingConfig.HOME_FOLLOWING_ROWS,
    val showTomorrow: Boolean = true,
) {
    companion object {
        /**
         * Null uses the default, out-of-range counts are clamped (9 becomes 5), and other fields
         * keep defaults.
         */
        fun normalize(homeFollowingRows: Int?) = UpcomingPreferences(
            homeFollowingRows = (homeFollowingRows ?: UpcomingConfig.HOME_FOLLOWING_ROWS).coerceIn(0, 5),
        )
    }
}
