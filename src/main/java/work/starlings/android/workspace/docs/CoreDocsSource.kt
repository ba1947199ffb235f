/*
 * Implements DocsCoreSource over CoreAccess: search passes straight through, and name uses the
 * entity's contract to pick the record field holding the name.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.json.JsonPrimitive
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreSearchResult

/** CoreRuntime's resolver behind the seam. */
class CoreDocsSource(private val core: CoreAccess) : DocsCoreSource {

    override suspend fun name(entity: String, id: String): String? {
        val contract = core.contract(entity) ?: return null
        val record = core.record(entity, id)
        // Only a string primitive counts as a name; numbers, booleans, objects or a missing field
        // yield null.
        return (record[contract.primaryField] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
    }

    override suspend fun search(query: String, limit: Int): List<CoreSearchResult> =
        core.search(query, limit)
}
