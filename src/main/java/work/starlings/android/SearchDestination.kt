/*
 * Lists the palette's top-level destinations, each pairing a wire string used for lookup with its
 * display title.
 */
package work.starlings.android

/** A top-level destination the palette can open. */
enum class SearchDestination(
    val wire: String,
    val title: String,
) {
    HOME("home", "Home"),
    CALENDAR("calendar", "Calendar"),
    WORK("work", "Work"),
    TEAM("team", "Team"),
    DOCS("docs", "Docs"),
    ;

    companion object {
        /**
         * Exact, case-sensitive wire match; an unknown string gives null instead of throwing.
         */
        fun read(wire: String): SearchDestination? = entries.firstOrNull { it.wire == wire }
    }
}
