package work.starlings.android.workspace.work

import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskWire

/**
 * The filing keys common to every task-carrying wire, so one constructor
 * serves both `CrmMyTask` and `CrmTask`. `null` fields carry "no filing";
 * a meeting never files.
 */
data class TaskKeys(
    val projectId: String? = null,
    val leadId: String? = null,
    val eventId: String? = null,
    val organizationId: String? = null,
    val meetingId: String? = null,
) {
    /** The partner organization, set only when it is the sole filing key. */
    val partnerOrganizationId: String?
        get() = organizationId.takeIf {
            // An organization counts as a filing only on its own. Alongside any other key it is
            // ignored, so the other subject takes precedence.
            it != null && projectId == null && leadId == null &&
                eventId == null && meetingId == null
        }

    /**
     * A meeting key alone does not make a task filed, though hasSubjectKey still counts it.
     */
    val isFiled: Boolean
        get() = projectId != null || leadId != null || eventId != null || partnerOrganizationId != null

    val hasSubjectKey: Boolean get() = isFiled || meetingId != null

    /** The subject the task is filed under, titled [title]; null when unfiled or untitled. */
    fun subject(title: String?): SubjectRef? {
        if (title == null) return null
        // Precedence is project, then lead, then event, then partner organization. When several
        // keys are set, only the first one matching yields the subject.
        return when {
            projectId != null -> SubjectRef(CrmSubjectKind.PROJECT, projectId, title)
            leadId != null -> SubjectRef(CrmSubjectKind.LEAD, leadId, title)
            eventId != null -> SubjectRef(CrmSubjectKind.EVENT, eventId, title)
            // The custom getter can't be smart-cast, so the non-null check above is repeated with
            // !!.
            partnerOrganizationId != null ->
                SubjectRef(CrmSubjectKind.ORGANIZATION, partnerOrganizationId!!, title)
            else -> null
        }
    }

    companion object {
        fun of(t: CrmMyTaskWire): TaskKeys =
            TaskKeys(t.projectId, t.leadId, t.eventId, t.organizationId, t.meetingId)

        fun of(t: CrmTaskWire): TaskKeys =
            TaskKeys(t.projectId, t.leadId, t.eventId, t.organizationId, t.meetingId)
    }
}
