/*
 * Wraps the store's subject search as a callable fixed to leads, returning its pairs unchanged.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind

/** Searches lead subjects. */
internal class LeadSubjectSearch(private val store: WorkStore) : suspend (String) -> List<Pair<String, String>> {
    override suspend fun invoke(query: String) = store.searchSubjects(CrmSubjectKind.LEAD, query)
}
