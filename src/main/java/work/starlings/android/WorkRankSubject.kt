/*
 * Item to rank; task counts default to zero, and dates stay as nullable unparsed strings.
 */
package work.starlings.android

data class WorkRankSubject(
    val id: String,
    val title: String,
    val kind: String,
    val openTasks: Int = 0,
    val overdueTasks: Int = 0,
    val lastActivityAt: String? = null,
    val eventDate: String? = null,
)
