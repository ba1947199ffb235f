package work.starlings.android

/**
 * The work stage of an item. The wire value is the [wire] string; [taskStatus] is the matching task
 * status and [issueLabel] the matching `agent:*` issue label, if any.
 */
enum class WorkStage(
    val wire: String,
    val title: String,
    internal val taskStatus: String,
    internal val issueLabel: String?,
) {
    /**
     * QUEUED, DONE and DROPPED carry no issue label; only DOING, REVIEW and BLOCKED map onto one.
     */
    QUEUED("queued", "QUEUED", "pending", null),
    DOING("doing", "DOING", "in_progress", "agent:building"),
    REVIEW("review", "REVIEW", "review", "agent:review"),
    BLOCKED("blocked", "BLOCKED", "blocked", "agent:failed"),
    DONE("done", "DONE", "completed", null),
    DROPPED("dropped", "DROPPED", "cancelled", null);

    /** DONE / DROPPED end an item. */
    val isFinished: Boolean get() = this == DONE || this == DROPPED

    /**
     * This set also holds agent:queued, which no entry's issueLabel carries.
     */
    companion object {
        /** Every `agent:*` issue label that maps onto a stage. */
        internal val allIssueLabels = setOf(
            "agent:queued", "agent:building", "agent:review",
            "agent:failed",
        )
    }
}
