/*
 * Bundles a computed agenda with its per-tier grouping, focus event, preferences and home rows.
 */
package work.starlings.android

data class UpcomingPlan(
    val agenda: List<UpcomingEvent>,
    val tiers: Map<String, UpcomingTier>,
    val tiered: Map<UpcomingTier, List<UpcomingEvent>>,
    val focus: UpcomingEvent?,
    val preferences: UpcomingPreferences,
    val homeRows: List<UpcomingEvent>,
    val remainingToday: List<UpcomingEvent>,
) {
    /**
     * Returns zero when the tier has no entry.
     */
    fun count(tier: UpcomingTier): Int = tiered[tier]?.size ?: 0
}
