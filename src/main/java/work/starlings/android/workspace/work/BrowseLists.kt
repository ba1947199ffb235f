package work.starlings.android.workspace.work

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmSubjectCountsQueryKind
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import java.util.concurrent.CancellationException

/** The three lists on Browse. Each has its own status, sort, rows, counts and
 * error, so a failure or empty state in one never shows up in another. */
internal class BrowseLists(
    private val store: WorkStore,
    context: Context,
) {
    private val prefs = context.getSharedPreferences("work", Context.MODE_PRIVATE)

    /** Projects split by whether they are the workspace's own: two lists with
     * opposite questions over one entity kind. */
    val envisioning = Group(CrmSubjectKind.PROJECT, "work.envisioning") { isOwn(it) }
    val clients = Group(CrmSubjectKind.PROJECT, "work.projects") { !isOwn(it) }
    val sales = Group(CrmSubjectKind.LEAD, "work.leads") { true }

    private fun isOwn(subject: CrmSubjectWire): Boolean =
        SubjectState.group(subject.kind.value, subject.title, subject.isInternal) == SubjectGroup.ENVISIONING

    /** One tab's working set. Its counts, sort and rows hang together, so they
     * live on the group rather than across three maps keyed alike. */
    inner class Group(
        val kind: CrmSubjectKind,
        val sortKey: String,
        private val keep: (CrmSubjectWire) -> Boolean,
    ) {
        /**
         * This must match the "open" that [shown] checks before using the fallback rows.
         */
        var status by mutableStateOf("open")
        /** Read from [prefs] so the list opens on the last chosen order. */
        var sort by mutableStateOf(SubjectSort.of(prefs.getString("sort.$sortKey", null)))
            private set
        /** Null until the first successful load. */
        var rows by mutableStateOf<List<CrmSubjectWire>?>(null)
            private set
        var hasMore by mutableStateOf(false)
            private set
        /** The count for each status filter, straight from the counts query
         * rather than derived from [rows]. */
        var counts by mutableStateOf<Map<String, Int>>(emptyMap())
        var error by mutableStateOf<String?>(null)
            private set

        /** Store the [sort] and remember it, so the next launch opens on the
         * same order. */
        fun choose(next: SubjectSort) {
            sort = next
            // apply() writes in the background; [sort] is already updated in memory.
            prefs.edit().putString("sort.$sortKey", next.id).apply()
        }

        /** What is on screen, as the one answer both the list and the load-more
         * decision need: the loaded rows, sorted, once there are any; otherwise,
         * for the open status, the [fallback] rows narrowed by [keep]; otherwise
         * nothing. */
        fun shown(fallback: List<CrmSubjectWire>, fallbackHasMore: Boolean): Pair<List<CrmSubjectWire>, Boolean> {
            // Read once into a local so the null check holds for the delegated state property.
            val loaded = rows
            // Once a load has succeeded, even an empty answer, the fallback is no longer used.
            return if (loaded != null) sort.sorted(loaded) to hasMore
                   else if (status == "open") sort.sorted(fallback.filter(keep)) to fallbackHasMore
                   else emptyList<CrmSubjectWire>() to false
        }

        /**
         * Fetch the group's rows for [query] and the current [status]. A failure
         * other than cancellation is kept in [error] and leaves the rows as they were.
         */
        suspend fun load(query: String) {
            try {
                val answer = store.client.call(WorkRoutes.subjects(kind, query, status))
                // Both project groups fetch the same kind, so [keep] removes the other group's
                // projects from the answer.
                rows = answer.subjects.filter(keep)
                hasMore = answer.hasMore
                error = null
            } catch (failure: Exception) {
                // Rethrown so a cancelled load stops its coroutine instead of being recorded as an
                // error.
                if (failure is CancellationException) throw failure
                error = failure.workMessage()
            }
        }
    }

    /** Load the per-status counts: projects always, leads only when sales is
     * visible. A failed call leaves the counts as they were. */
    suspend fun loadCounts(query: String) {
        // Project counts ignore the search text, while lead counts below use the trimmed query.
        // One call feeds both project groups.
        runCatching { store.client.call(WorkRoutes.subjectCounts(CrmSubjectCountsQueryKind.PROJECT, "")) }
            .onFailure { if (it is CancellationException) throw it }
            .onSuccess {
                envisioning.counts = SubjectStatusFilter.internal(it, store.pipelines)
                clients.counts = SubjectStatusFilter.client(it, store.pipelines)
            }
        // When sales is hidden, sales.counts keeps whatever it last held.
        if (!store.salesVisible) return
        runCatching { store.client.call(WorkRoutes.subjectCounts(CrmSubjectCountsQueryKind.LEAD, query.trim())) }
            .onFailure { if (it is CancellationException) throw it }
            .onSuccess { sales.counts = SubjectStatusFilter.leads(it, store.pipelines) }
    }
}
