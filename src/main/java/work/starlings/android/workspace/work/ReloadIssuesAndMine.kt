/*
 * Reloads the subject's issues, if any, then refreshes the store.
 */
package work.starlings.android.workspace.work

internal suspend fun reloadIssuesAndMine(issues: SubjectIssuesState?, store: WorkStore) {
    // Null issues skips only this step; refreshMine still runs.
    issues?.load()
    store.refreshMine()
}
