package work.starlings.android.workspace.team

/** The callbacks a thread reference opens through. */
class ThreadRefDoors(
    /** Opens a task by id. */
    val openTask: (taskId: String) -> Unit,
    /** Opens an issue discussion. */
    val openIssue: (projectId: String, issueId: String, issueNumber: Long) -> Unit,
    /** Shows the overview; null when the host offers none. */
    val showOverview: (() -> Unit)?,
)
