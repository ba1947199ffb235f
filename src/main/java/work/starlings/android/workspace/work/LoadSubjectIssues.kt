package work.starlings.android.workspace.work

/**
 * Loads [issues] when there is one.
 */
internal suspend fun loadSubjectIssues(issues: SubjectIssuesState?) {
    // A null state skips loading entirely; nothing is awaited.
    issues?.load()
}
