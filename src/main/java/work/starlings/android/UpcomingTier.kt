/*
 * Names five event grouping tiers, each with its wire string.
 */
package work.starlings.android

enum class UpcomingTier(val wire: String) {
    NOW("now"),
    TODAY("today"),
    TOMORROW("tomorrow"),
    AHEAD("ahead"),
    UNSCHEDULED("unscheduled"),
}
