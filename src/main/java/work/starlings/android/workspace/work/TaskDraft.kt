package work.starlings.android.workspace.work

import java.time.LocalDate
import java.time.ZoneId
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskCreate
import work.starlings.contracts.CrmTaskUpdate
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.CrmTeamMember
import work.starlings.contracts.Patch

/**
 * The in-sheet task state. One draft builds both the create and the
 * update mutation, so the wire mapping lives here once.
 */
internal data class TaskDraft(
    val id: String? = null,
    val title: String = "",
    val notes: String = "",
    val status: TaskStatus = TaskStatus.PENDING,
    val side: TaskSide = TaskSide.TEAM,
    val assignedTo: String? = null,
    val due: LocalDate? = null,
    val goalId: String? = null,
) {
    val canSave: Boolean get() = title.isNotBlank()

    /** Flipping side away from the team clears the assignment. */
    fun withSide(next: TaskSide): TaskDraft =
        copy(side = next, assignedTo = if (next == TaskSide.TEAM) assignedTo else null)

    /**
     * The team default: a team task nobody's assigned is the user's own,
     * so a NEW task preselects them (matched on the signed-in email).
     * Edits and already-assigned / waiting tasks are left alone.
     */
    fun preselectingSelf(team: List<CrmTeamMember>, selfEmail: String?): TaskDraft {
        // Only a new, unassigned team task is touched, so an edit never gains an assignee behind
        // the user's back.
        if (id != null || side != TaskSide.TEAM || assignedTo != null) return this
        // The signed-in email is trimmed and lowercased but team emails are only lowercased. A
        // blank or missing email leaves the draft unchanged.
        val email = selfEmail?.trim()?.lowercase().orEmpty()
        if (email.isEmpty()) return this
        // With duplicate emails, the first member in team order is chosen.
        val me = team.firstOrNull { it.email?.lowercase() == email } ?: return this
        return copy(assignedTo = me.id)
    }

    /**
     * Blank notes, a missing due day or goal, and subject keys that don't match the subject kind
     * are omitted rather than sent. A partner subject fills the organization key.
     */
    fun create(subject: SubjectRef, zone: ZoneId = ZoneId.systemDefault()): CrmTaskCreate =
        CrmTaskCreate(
            title = title.trim(),
            notes = if (notes.trim().isEmpty()) Patch.Omit else Patch.Value(notes.trim()),
            status = status.value,
            responsibleParty = side.value,
            assignedTo = Patch.of(assignedTo),
            dueDate = due?.let { Patch.Value(TaskDates.wire(it, zone)) } ?: Patch.Omit,
            projectId = if (subject.kind == CrmSubjectKind.PROJECT) Patch.Value(subject.id) else Patch.Omit,
            leadId = if (subject.kind == CrmSubjectKind.LEAD) Patch.Value(subject.id) else Patch.Omit,
            eventId = if (subject.kind == CrmSubjectKind.EVENT) Patch.Value(subject.id) else Patch.Omit,
            organizationId = if (subject.isPartner) Patch.Value(subject.id) else Patch.Omit,
            goalId = goalId?.let { Patch.Value(it) } ?: Patch.Omit,
        )

    /**
     * The edit mutation: title, notes, status, side, assignee and due date
     * are always sent — clearing is `null`, setting is a value. The goal is
     * sent only when [withGoal] is set.
     */
    fun update(
        zone: ZoneId = ZoneId.systemDefault(),
        withGoal: Boolean = false,
    ): CrmTaskUpdate =
        CrmTaskUpdate(
            title = title.trim(),
            notes = Patch.Value(notes.trim()),
            status = status.value,
            responsibleParty = side.value,
            assignedTo = Patch.of(assignedTo),
            dueDate = Patch.of(due?.let { TaskDates.wire(it, zone) }),
            goalId = if (withGoal) Patch.of(goalId) else Patch.Omit,
        )

    /**
     * A null note becomes an empty string, and the due instant collapses to its calendar day in
     * the zone. Saving again therefore rewrites the due instant to that day's local midnight.
     */
    companion object {
        fun of(task: CrmTaskWire, zone: ZoneId = ZoneId.systemDefault()): TaskDraft =
            TaskDraft(
                id = task.id,
                title = task.title,
                notes = task.notes.orEmpty(),
                status = TaskStatus.of(task.status),
                side = TaskSide.of(task.responsibleParty),
                assignedTo = task.assigneeId,
                due = TaskDates.day(task.dueDate, zone),
                goalId = task.goalId,
            )
    }
}
