package work.starlings.android.workspace.settings

/**
 * The subpages of the calendar settings branch, each keyed by a stable id.
 */
enum class CalendarPane(val id: String) {
    /**
     * These ids are matched by of, so renaming one makes the old id resolve to null.
     */
    SOURCES("calendar.sources"),
    UPCOMING("calendar.upcoming"),
    DISPLAY("calendar.display"),
    WEATHER("calendar.weather"),
    LAYERS("calendar.layers"),
    NEW_EVENTS("calendar.newEvents"),
    BOOKING("calendar.booking");

    companion object {
        /**
         * Returns null for a null or unknown id.
         */
        fun of(id: String?): CalendarPane? = entries.firstOrNull { it.id == id }
    }
}
