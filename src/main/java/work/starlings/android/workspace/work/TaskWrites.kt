package work.starlings.android.workspace.work

import work.starlings.contracts.CrmIssueCreate
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskSubjectRefWire
import work.starlings.contracts.CrmTaskUpdate
import work.starlings.contracts.Patch

/**
 * Every task mutation the workspace makes, as a wire body. Each targets only what it names: a
 * status change carries no title and no assignment.
 */
object TaskWrites {

    /** Cancelling work. */
    val cancellation: CrmTaskUpdate = CrmTaskUpdate(status = TaskStatus.CANCELLED.value)

    /** Marking work done — or reopening it, which returns it to pending. */
    fun completion(done: Boolean): CrmTaskUpdate =
        CrmTaskUpdate(status = (if (done) TaskStatus.COMPLETED else TaskStatus.PENDING).value)

    /**
     * Deciding a proposal. Acceptance lands as a pending task; declining closes the proposal.
     */
    fun proposalDecision(accepted: Boolean): CrmTaskUpdate =
        CrmTaskUpdate(status = (if (accepted) TaskStatus.PENDING else TaskStatus.DECLINED).value)

    /** Putting work to the team, assigned to the given member. */
    fun assignment(memberId: String): CrmTaskUpdate =
        CrmTaskUpdate(responsibleParty = TaskSide.TEAM.value, assignedTo = Patch.Value(memberId))

    /**
     * Moving the task under another goal, or out of one — a `null` goal detaches it.
     */
    fun goal(goalId: String?): CrmTaskUpdate =
        CrmTaskUpdate(goalId = Patch.of(goalId))

    /**
     * Moving between subjects: states the subject the task comes from, then sets the one field
     * for the target. Any kind other than project, lead, event or organization goes to the
     * meeting field.
     */
    fun move(from: TaskKeys, to: SubjectRef): CrmTaskUpdate {
        // The source is named by one field only: the first set among project, lead, event, partner
        // organization and meeting, in that order. If no key is set, movedFrom is null and
        // only the target is sent.
        val update = CrmTaskUpdate(
            movedFrom = when {
                from.projectId != null -> CrmTaskSubjectRefWire(projectId = Patch.Value(from.projectId))
                from.leadId != null -> CrmTaskSubjectRefWire(leadId = Patch.Value(from.leadId))
                from.eventId != null -> CrmTaskSubjectRefWire(eventId = Patch.Value(from.eventId))
                from.partnerOrganizationId != null -> CrmTaskSubjectRefWire(
                    organizationId = Patch.Value(from.partnerOrganizationId!!),
                )
                from.meetingId != null -> CrmTaskSubjectRefWire(meetingId = Patch.Value(from.meetingId))
                else -> null
            },
        )
        // Only the target's field is set, so the other link fields are left out of the patch. The
        // source field is not cleared here.
        return when (to.kind) {
            CrmSubjectKind.PROJECT -> update.copy(projectId = Patch.Value(to.id))
            CrmSubjectKind.LEAD -> update.copy(leadId = Patch.Value(to.id))
            CrmSubjectKind.EVENT -> update.copy(eventId = Patch.Value(to.id))
            CrmSubjectKind.ORGANIZATION -> update.copy(organizationId = Patch.Value(to.id))
            else -> update.copy(meetingId = Patch.Value(to.id))
        }
    }

    /** Promoting a task to an issue on the given project. */
    fun promotion(projectId: String, taskId: String, title: String, body: String?): CrmIssueCreate =
        CrmIssueCreate(projectId, taskId, title, body)
}
