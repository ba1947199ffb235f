package work.starlings.android.workspace.work

/** Loads the issues, if there are any to load. */
internal suspend fun loadIssues(issues: SubjectIssuesState?) {
    // A null state makes this call do nothing.
    issues?.load()
}
