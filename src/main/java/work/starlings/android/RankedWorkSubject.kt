/*
 * Holds a WorkRankSubject together with a score and its WorkRankReason list.
 */
package work.starlings.android

data class RankedWorkSubject(
    val subject: WorkRankSubject,
    val score: Double,
    val reasons: List<WorkRankReason>,
)
