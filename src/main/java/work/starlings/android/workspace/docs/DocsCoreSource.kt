/*
 * Suspending search capped at a limit, plus a name lookup by entity and id that may return null.
 */
package work.starlings.android.workspace.docs

import work.starlings.android.core.CoreSearchResult

interface DocsCoreSource {
    suspend fun search(query: String, limit: Int): List<CoreSearchResult>
    suspend fun name(entity: String, id: String): String?
}
