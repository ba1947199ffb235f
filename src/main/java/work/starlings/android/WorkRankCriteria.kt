/*
 * Holds ranking weights, caps and time windows as one immutable value whose every field has a
 * default, so variants come from copy.
 */
package work.starlings.android

/**
 * Time windows are in milliseconds: 72 hours is 259200000, and 7 days is 604800000.
 */
data class WorkRankCriteria(
    val railLimit: Int = 12,
    val starred: Double = 1000.0,
    val directAttention: Double = 500.0,
    val unread: Double = 150.0,
    val overduePerTask: Double = 90.0,
    val overdueCap: Int = 3,
    val eventToday: Double = 120.0,
    val eventSoonBase: Double = 90.0,
    val eventSoonDecayPerDay: Double = 10.0,
    val eventHorizonDays: Int = 14,
    val openWorkPerTask: Double = 18.0,
    val openWorkCap: Int = 5,
    val recentActivityMax: Double = 80.0,
    val activityHalfLifeMs: Long = 72L * 60L * 60L * 1000L,
    val staleAfterMs: Long = 7L * 24L * 60L * 60L * 1000L,
    val staleWork: Double = 24.0,
) {
    companion object {
        val DEFAULT = WorkRankCriteria()
    }
}
