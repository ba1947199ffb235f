/*
 * Looks up subject titles and searches subjects, handing both calls to a core directory when one
 * is given and otherwise reading CRM lists through DocsData.
 */
package work.starlings.android.workspace.docs

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

class DocsSubjectDirectory(
    private val data: DocsData,
    core: DocsCoreSource? = null,
) {
    // Each CRM kind is fetched once (cached list first) and matched in memory after.
    private val loaded = mutableMapOf<CrmSubjectKind, List<CrmSubjectWire>>()
    private val core = core?.let(::CoreSubjectDirectory)

    suspend fun name(subject: DocsSubject): String? {
        core?.let { return it.name(subject) }
        val crm = DocsSubjects.crmKind(subject) ?: return null
        // A kind is loaded on first use only, from the cached list when present; later lookups
        // reuse it, so it is not refreshed for this instance.
        val items = loaded.getOrPut(crm) {
            data.cachedSubjects(crm) ?: data.subjects(crm)
        }
        return items.firstOrNull { it.id == subject.subjectId }?.title
    }

    suspend fun search(query: String): List<DocsSubjectHit> {
        core?.let { return it.search(query) }
        val term = DocsSubjects.query(query) ?: return emptyList()
        // All kinds are searched at once; coroutineScope waits for each and cancels the others if
        // one fails.
        val results = coroutineScope {
            DocsSubjects.kinds
                .map { kind -> async { data.searchSubjects(kind, term) } }
                .awaitAll()
                .flatten()
        }
        return DocsSubjects.rank(results, term)
    }
}
