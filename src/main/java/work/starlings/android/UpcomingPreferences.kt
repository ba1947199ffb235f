package work.starlings.android

data class UpcomingPreferences(
    val horizonDays: Int = 2,
    val homeFollowingRows: Int = 2,
    val showTomorrow: Boolean = true,
) {
    companion object {
        /**
         * Null means 2, and values are clamped, so 9 becomes 5 and -1 becomes 0.
         */
        fun normalize(homeFollowingRows: Int?) = UpcomingPreferences(
            homeFollowingRows = (homeFollowingRows ?: 2).coerceIn(0, 5),
        )
    }
}
