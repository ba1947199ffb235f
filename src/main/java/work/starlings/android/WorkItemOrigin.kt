package work.starlings.android

/** Where a work item came from — a task or an issue. */
enum class WorkItemOrigin(val wire: String) {
    /**
     * [wire] is compared with the origin filter's wire string when a [WorkPlan] is filtered.
     */
    TASK("task"),
    ISSUE("issue"),
}
