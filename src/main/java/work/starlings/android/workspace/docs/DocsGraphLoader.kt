package work.starlings.android.workspace.docs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import work.starlings.android.api.StarlingsApiError

/// Loads the documents graph in stages and exposes its progress as Compose state.
internal class DocsGraphLoader(private val data: DocsData) {
    /// Snapshot of the documents and edges published so far.
    var graph: DocsGraphSnapshot? by mutableStateOf(null)
        private set

    /// Error description set when loading fails.
    var error: String? by mutableStateOf(null)
        private set

    var loading: Boolean by mutableStateOf(false)
        private set

    var stage: DocsGraphStage? by mutableStateOf(null)
        private set
    var loadedCount: Int by mutableIntStateOf(0)
        internal set
    var totalCount: Int by mutableIntStateOf(0)
        private set
    /// Incremented on every published snapshot.
    private var revision: Int = 0

    private companion object {
        const val PUBLISH_INTERVAL_NANOS: Long = 250_000_000
        val GONE = setOf(403, 404, 410)
    }

    suspend fun load() {
        // A second call while a load is running returns at once and does not restart it.
        if (loading) return
        loading = true
        stage = DocsGraphStage.DOCUMENTS
        error = null
        loadedCount = 0
        totalCount = 0
        try {
            // Phase 1: recent documents, shown before the full catalog.
            val recent = DocsListRead.Recent(200)
            // Cached documents are shown first when no graph exists yet.
            if (graph == null) data.cachedDocuments(recent)?.let { publish(it, emptyList()) }

            // Existing snapshot never waits for the first page.
            if (graph == null) {
                val firstPage = data.allDocuments(recent, cap = 200)
                // Rechecked because the fetch suspends and another snapshot may have been
                // published meanwhile.
                if (graph == null) publish(firstPage, emptyList())
            }

            val catalog = data.allDocuments(recent, cap = 5_000)
            val documents = DocsGraphLayout.uniqueDocuments(catalog) { it.id }
            publish(documents, emptyList())
            val ids = documents.map { it.id }.toSet()
            // Phase 2: resolve the links of every document into edges.
            val edges = ArrayList<DocsGraphEdge>()
            val seen = hashSetOf<String>()
            totalCount = documents.size
            loadedCount = 0
            stage = DocsGraphStage.LINKS
            if (documents.isNotEmpty()) {
                coroutineScope {
                    val gate = Semaphore(8)
                    val results = Channel<DocsDocumentDetail?>(Channel.UNLIMITED)
                    for (document in documents) launch {
                        // At most 8 detail fetches run at a time; the permit is released in
                        // finally so a failed fetch does not hold it.
                        gate.acquire(); try { results.send(detail(document.id)) } finally { gate.release() }
                    }
                    // Intermediate graphs are published at most once per PUBLISH_INTERVAL_NANOS.
                    var loaded = 0
                    var lastPublish = System.nanoTime()
                    // Each launched fetch sends exactly one value (null for a gone document), so
                    // receiving documents.size results drains them all. A fetch that throws
                    // cancels the scope and reaches the catch below.
                    repeat(documents.size) {
                        results.receive()?.let { detail ->
                            detail.links?.forEach { link ->
                                val targetId = link.toId ?: return@forEach
                                // A null result adds no edge for this link.
                                val edge = DocsGraphEdge.resolve(detail.id, targetId, ids, seen) ?: return@forEach
                                edges.add(edge)
                            }
                        }
                        loaded += 1
                        // 250_000_000 ns is 250 ms, so at most about four intermediate snapshots
                        // per second.
                        if (System.nanoTime() - lastPublish >= PUBLISH_INTERVAL_NANOS) {
                            lastPublish = System.nanoTime()
                            loadedCount = loaded
                            // A copy is published so later additions do not change a snapshot
                            // already shown.
                            publish(documents, edges.toList())
                        }
                    }
                    loadedCount = loaded
                }
            }
            publish(documents, edges)
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation is not reported as a load error.
            throw cancellation
        } catch (exception: Exception) {
            error = DocsData.describe(exception)
        } finally {
            // Reset on success, failure and cancellation alike, so load can run again.
            stage = null
            loading = false
        }
    }

    /// Documents answering 403/404/410 are skipped; other service failures propagate.
    internal suspend fun detail(id: String): DocsDocumentDetail? = try {
        data.document(id)
    } catch (error: StarlingsApiError.Service) {
        if (error.status in GONE) null else throw error
    }

    internal fun publish(documents: List<DocsDocumentSummary>, edges: List<DocsGraphEdge>) {
        revision += 1
        // Duplicate ids are coalesced before the snapshot is published.
        graph = DocsGraphSnapshot(DocsGraphLayout.uniqueDocuments(documents) { it.id }, edges, revision)
    }
}
