package work.starlings.android.workspace.docs

import java.util.concurrent.CancellationException

/**
 * Names and quick-links Workspace reaches through CoreRuntime.
 *
 * Resolution is best-effort: a failed read yields no name or no hits rather than an error.
 */
class CoreSubjectDirectory(
    private val source: DocsCoreSource,
) {
    /** The owner-facing name of [subject], or null when it does not resolve. */
    suspend fun name(subject: DocsSubject): String? {
        val entity = DocsSubjects.coreEntityByKind[subject.kind] ?: return null
        return quietly { source.name(entity, subject.subjectId) }
    }

    /** CoreRuntime's hits for [query] as quick-links, reading at most 12 results. */
    suspend fun search(query: String): List<DocsSubjectHit> {
        // A query that DocsSubjects.query rejects never reaches the source.
        val trimmed = DocsSubjects.query(query) ?: return emptyList()
        return quietly { DocsSubjects.coreHits(source.search(trimmed, 12)) }.orEmpty()
    }

    private suspend fun <T> quietly(read: suspend () -> T): T? =
        try {
            read()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller stops, instead of reading the
            // cancellation as a missing name or empty hits.
            throw error
        } catch (error: Exception) {
            null
        }
}
