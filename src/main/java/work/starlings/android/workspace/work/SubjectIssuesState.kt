package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.contracts.CrmIssueWire

/** The `issues` tab's restore-then-revalidate load and filter/paging state. */
internal class SubjectIssuesState(
    private val store: WorkStore,
    private val projectId: String,
) {
    var issues by mutableStateOf<List<CrmIssueWire>>(emptyList())
        private set
    var linked by mutableStateOf(false)
        private set
    /** Set once a stored snapshot or a fetch has resolved. */
    var known by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(false)
        private set
    var filter by mutableStateOf(IssueFilter())
    private var page = 1

    val shown get() = issues.filter { filter.matches(it) }

    /** Reloads the first page. */
    suspend fun load() = load(1, append = false)

    /** Fetches the page after the last loaded one and appends it. */
    suspend fun loadMore() = load(page + 1, append = true)

    private suspend fun load(
        wanted: Int,
        append: Boolean,
    ) {
        // The path carries the filter and page, so the snapshot is looked up per query.
        val path = WorkExtraRoutes.issues(filter.query(projectId, wanted))
        // Restore a stored snapshot only on a first-page load while nothing is shown yet.
        if (!append && issues.isEmpty()) {
            val entry = store.client.snapshot(path)
            val response = entry?.value
            if (response != null) {
                issues = response.issues
                linked = response.linked
                // A missing hasMore counts as no further pages.
                hasMore = response.hasMore == true
                known = true
            }
        }
        // The spinner shows only when nothing is listed, so a restored snapshot revalidates
        // without it.
        if (append) loadingMore = true else loading = issues.isEmpty()
        // A failure clears linked and hasMore on a first-page load but keeps them on Load more.
        try {
            val response = store.client.call(path)
            issues = if (append) IssueFilter.appending(issues, response.issues) else response.issues
            // Page advances only after a successful fetch, so a failed Load more retries the same
            // page next time.
            page = wanted
            linked = response.linked
            hasMore = response.hasMore == true
        } catch (failure: Exception) {
            // Cancellation propagates; the finally block still clears the loading flags.
            if (failure is CancellationException) throw failure
            if (!append) {
                linked = false
                hasMore = false
            }
        } finally {
            // Set even when the fetch fails, so the tab stops waiting after an error too.
            known = true
            loading = false
            loadingMore = false
        }
    }
}
