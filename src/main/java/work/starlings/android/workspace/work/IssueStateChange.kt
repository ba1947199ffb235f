package work.starlings.android.workspace.work

/** Issue state changes, with the state and reason each one sends. */
enum class IssueStateChange(val state: String, val reason: String?) {
    CLOSE("closed", "completed"),
    /**
     * Both closes send "closed"; only the reason differs.
     */
    CLOSE_NOT_PLANNED("closed", "not_planned"),
    REOPEN("open", null),
}
