package work.starlings.android

/**
 * A write a requested stage maps to: either the backing task's status or the backing issue's state
 * and labels.
 */
sealed interface WorkStageWrite {

    /** Set the backing task's [status]. */
    data class Task(val status: String) : WorkStageWrite

    /** Set the backing issue's [state] and [stateReason], together with its [labels]. */
    data class Issue(val state: String, val stateReason: String?, val labels: List<String>) : WorkStageWrite
}
