package work.starlings.android.workspace.docs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import work.starlings.contracts.CrmSubjectWire

/**
 * The rail's shelves as Compose state: the summary, the folder tree, and the project, lead and
 * partner subjects with the written documents grouped under each. One load refreshes them all;
 * a failed load keeps what was shown and says why in [error].
 */
class DocsRailState(val data: DocsData) {
    var summary by mutableStateOf(data.cachedSummary())
        private set
    var tree by mutableStateOf<List<DocsFolder>>(emptyList())
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var refreshing by mutableStateOf(false)
        private set

    var projects by mutableStateOf<List<CrmSubjectWire>>(emptyList())
    var leads by mutableStateOf<List<CrmSubjectWire>>(emptyList())
    var partners by mutableStateOf<List<CrmSubjectWire>>(emptyList())
    var projectGroups by mutableStateOf<List<DocsSubjectGroup>>(emptyList())
    var leadGroups by mutableStateOf<List<DocsSubjectGroup>>(emptyList())
    var partnerGroups by mutableStateOf<List<DocsSubjectGroup>>(emptyList())

    /** Where a document can be filed from here. */
    val filing: DocsFilingChoices
        get() = DocsFiling.choices(tree, summary?.categories.orEmpty(), projects, leads, partners)

    /** The categories a picker offers, as (id, label) pairs. */
    val categoryChoices: List<Pair<String, String>>
        get() = summary?.categories.orEmpty().map { it.category to it.label }

    fun label(category: String): String = DocsRules.label(summary, category)

    suspend fun load() {
        refreshing = true
        try {
            summary = data.summary()
            tree = data.tree()
            coroutineScope { loadRailData(this@DocsRailState) }
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = DocsData.describe(e)
        } finally {
            refreshing = false
        }
    }
}
