package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind

/**
 * Where a task sits, for the grouped view. Read from the task's own subject first, and only then
 * from the task's typed links.
 */
object TaskWhere {

    /**
     * The subject always wins over the keys, so a lead subject with a projectId key reads as LEAD.
     */
    fun kind(keys: TaskKeys?, subject: SubjectRef?): TaskWhereKind = when {
        subject != null && subject.kind == CrmSubjectKind.PROJECT -> TaskWhereKind.PROJECT
        subject != null && subject.kind == CrmSubjectKind.LEAD -> TaskWhereKind.LEAD
        subject != null && subject.kind == CrmSubjectKind.EVENT -> TaskWhereKind.EVENT
        subject != null && subject.kind == CrmSubjectKind.ORGANIZATION -> TaskWhereKind.PARTNER
        // Meeting is matched by its wire value, not by a CrmSubjectKind constant.
        subject != null && subject.kind.value == "meeting" -> TaskWhereKind.MEETING
        keys != null && keys.projectId != null -> TaskWhereKind.PROJECT
        keys != null && keys.leadId != null -> TaskWhereKind.LEAD
        keys != null && keys.eventId != null -> TaskWhereKind.EVENT
        keys != null && keys.partnerOrganizationId != null -> TaskWhereKind.PARTNER
        keys != null && keys.meetingId != null -> TaskWhereKind.MEETING
        // Reached only when no key is set. A subject of any other kind falls through to SUBJECT.
        subject == null -> TaskWhereKind.NO_SUBJECT
        else -> TaskWhereKind.SUBJECT
    }

    /**
     * The line a group sits under; the title adds the name once when the group isn't
     * the unfiled bucket. An unnamed group has no name to repeat — the label is the
     * whole line.
     */
    fun text(kindTitle: String, kind: TaskWhereKind, name: String?): String {
        // A blank or whitespace-only name counts as no name. For example, ("Project", PROJECT, "
        // Roof ") gives "Project · Roof".
        val cleanName = name?.trim().orEmpty()
        if (cleanName.isEmpty() || kind == TaskWhereKind.NO_SUBJECT) return kindTitle
        return "$kindTitle · $cleanName"
    }
}
