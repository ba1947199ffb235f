package work.starlings.android.workspace.work

import work.starlings.android.Workspaces
import work.starlings.contracts.CrmSubjectKind

/** Pure subject state logic: the group a subject falls in and how it resolves. */
internal object SubjectState {
    /**
     * Read on every access, so it follows whichever workspace is active at that moment.
     */
    val PROJECT_GROUP_NAME: String
        get() = Workspaces.active.name

    fun key(kind: String, id: String): String = "$kind:$id"

    /**
     * The group a subject of [kind] falls in. Projects are internal when
     * [isInternal] says so or, when it is unknown, when [title] starts with
     * [projectGroupName] and a space.
     */
    fun group(
        kind: String,
        title: String,
        isInternal: Boolean?,
        projectGroupName: String = PROJECT_GROUP_NAME,
    ): SubjectGroup {
        val subjectKind = CrmSubjectKind.of(kind)
        return when {
            subjectKind == CrmSubjectKind.ORGANIZATION -> SubjectGroup.PARTNERS
            subjectKind == CrmSubjectKind.EVENT -> SubjectGroup.EVENTS
            subjectKind == CrmSubjectKind.LEAD -> SubjectGroup.SALES
            // Only projects reach this line, because the kinds above return first. A known
            // isInternal wins even when false; the title test runs only when it is null. The
            // trailing space stops a longer word that begins with the name from matching.
            isInternal ?: title.startsWith("$projectGroupName ") -> SubjectGroup.ENVISIONING
            else -> SubjectGroup.CLIENTS
        }
    }

    private fun groupKind(group: SubjectGroup): String = when (group) {
        // Both project groups map to "project", so hiding that kind hides internal and client
        // projects together.
        SubjectGroup.ENVISIONING, SubjectGroup.CLIENTS -> "project"
        SubjectGroup.PARTNERS -> "organization"
        SubjectGroup.EVENTS -> "event"
        SubjectGroup.SALES -> "lead"
    }

    /**
     * A subject is visible unless muted or hidden. Without [hiddenKinds],
     * sales subjects are hidden unless [salesEnabled].
     */
    fun resolve(
        group: SubjectGroup,
        salesEnabled: Boolean,
        hiddenKinds: List<String>?,
        starred: Boolean?,
        muted: Boolean?,
    ): ResolvedSubjectState {
        val isMuted = muted == true
        // Any non-null list overrides salesEnabled, so an empty list shows sales subjects even
        // when sales is off.
        val isHidden = if (hiddenKinds != null) {
            hiddenKinds.contains(groupKind(group))
        } else {
            group == SubjectGroup.SALES && !salesEnabled
        }
        return ResolvedSubjectState(
            listed = !isMuted && !isHidden,
            starred = starred == true,
            muted = isMuted,
        )
    }
}
