package work.starlings.android

/** The view of a work item that the grouping/derivation logic reads. Optional
 *  fields default to null or empty. */
interface WorkCard {
    val workId: String
    val workGithubRef: String?
    val workOrigin: WorkItemOrigin
    val workIsDone: Boolean
    val workIsFiled: Boolean
    val workTaskStatus: String? get() = null
    val workAssignee: String? get() = null
    val workAssignees: List<String> get() = emptyList()
    val workLabels: List<String> get() = emptyList()
    val workIssueState: String? get() = null
    val workResponsibleParty: String? get() = null
    val workIssueStateReason: String? get() = null
    /**
     * Due date and update time have no default, so every card must supply them, even if null.
     */
    val workDueDate: Long?
    val workUpdatedAt: Long?
}
