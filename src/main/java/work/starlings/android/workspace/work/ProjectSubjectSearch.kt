/*
 * Callable fixed to project subjects; each query goes to the store's subject search, whose pairs
 * are returned unchanged.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind

/** Searches project subjects. */
internal class ProjectSubjectSearch(private val store: WorkStore) : suspend (String) -> List<Pair<String, String>> {
    override suspend fun invoke(query: String) = store.searchSubjects(CrmSubjectKind.PROJECT, query)
}
