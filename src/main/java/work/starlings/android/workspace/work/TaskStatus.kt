package work.starlings.android.workspace.work

import work.starlings.contracts.CrmTaskStatusValue

/**
 * A task's status, by its wire name. `pending` is the workspace's open status — a task whose
 * status can't be read reads as it. Completed, cancelled and declined are finished; the rest are
 * work still to be done.
 */
enum class TaskStatus(val wire: String) {
    /** The workspace's open status — an unreadable status reads as this. */
    PENDING("pending"),
    /**
     * Only PENDING, PROPOSED and DECLINED carry their own notes; these states need no special
     * handling here.
     */
    IN_PROGRESS("in_progress"),
    REVIEW("review"),
    BLOCKED("blocked"),
    COMPLETED("completed"),
    CANCELLED("cancelled"),
    /** Proposed work that awaits acceptance. */
    PROPOSED("proposed"),
    /** A declined proposal. It is finished, but distinct from completion. */
    DECLINED("declined");

    /**
     * Built fresh from the wire name on each read.
     */
    val value: CrmTaskStatusValue get() = CrmTaskStatusValue(wire)

    /** Finished — completed, cancelled or declined. */
    val isFinished: Boolean get() = this == COMPLETED || this == CANCELLED || this == DECLINED
    val isProposed: Boolean get() = this == PROPOSED

    companion object {
        /** A person sets their own status from this, never a system-only one. */
        val editable: List<TaskStatus> = entries.filterNot {
            // Keeps declaration order: pending, in progress, review, blocked, completed,
            // cancelled.
            it == PROPOSED || it == DECLINED
        }

        /** Reading the status a task came back with. Anything unreadable reads as [PENDING]. */
        fun of(wire: String): TaskStatus = entries.firstOrNull { it.wire == wire } ?: PENDING
    }
}
