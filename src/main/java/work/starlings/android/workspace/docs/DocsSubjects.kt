package work.starlings.android.workspace.docs

import work.starlings.android.core.CoreSearchResult
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/**
 * Drive the Document Studio's tag-a-document-to-a-CRM-record picker.
 *
 * Owns the CRM subject kinds a note can be anchored to. The daemon autocomplete searches
 * `organization`/`project`/`lead` (see [CrmSubjectKind]). The pure functions below rank
 * search hits and edit the drafted subject list.
 */
object DocsSubjects {

    /** Minimum query length before the picker fires a subject search, so a stray
     * keystroke is not a search. */
    const val MIN_QUERY = 2

    /** Maximum number of hits a drawer lists. */
    const val LIMIT = 12

    /** Autocomplete debounce. */
    const val DEBOUNCE_MS = 200L

    /** Core search entity name for each subject kind. */
    val coreEntityByKind: Map<String, String> = mapOf(
        "organization" to "organizations",
        "contact" to "contacts",
        "offer" to "offers",
        "lead" to "leads",
        "project" to "projects",
    )

    /** Subject kind for each core search entity name; the inverse of [coreEntityByKind]. */
    val coreKindByEntity: Map<String, String> =
        coreEntityByKind.entries.associate { (kind, entity) -> entity to kind }

    /** The subject kinds the daemon autocomplete can search, in picker order. */
    val kinds: List<CrmSubjectKind> = listOf(
        CrmSubjectKind.ORGANIZATION,
        CrmSubjectKind.PROJECT,
        CrmSubjectKind.LEAD,
    )

    /** Turn core search results into hits, dropping results whose entity has no subject kind. */
    fun coreHits(results: List<CoreSearchResult>): List<DocsSubjectHit> =
        results.mapNotNull { result ->
            coreKindByEntity[result.entity]?.let { kind ->
                DocsSubjectHit(subject = DocsSubject(kind = kind, subjectId = result.id), name = result.name)
            }
        }

    /**
     * The searchable kind a subject points at, or `null` when its kind is not one of
     * [kinds].
     */
    fun crmKind(subject: DocsSubject): CrmSubjectKind? =
        kinds.firstOrNull { it.value == subject.kind }

    /** Normalise the raw picker input to the query the daemon should search, or `null`
     * when it is below [MIN_QUERY]. */
    fun query(text: String): String? {
        // The length check uses the trimmed text, so "  a " is still below MIN_QUERY. The returned
        // query keeps its original case.
        val trimmed = text.trim()
        return if (trimmed.length >= MIN_QUERY) trimmed else null
    }

    /**
     * Rank daemon autocomplete hits for listing: prefix matches first, then alphabetical,
     * then by [kinds] order, deduplicated by ref and capped at [LIMIT].
     */
    fun rank(rows: List<CrmSubjectWire>, query: String): List<DocsSubjectHit> {
        // Titles are lowercased too, so the prefix test ignores case. A blank query makes every
        // title a prefix match, leaving alphabetical order to decide.
        val needle = query.trim().lowercase()
        // A row whose kind is missing from kinds gets index -1, which sorts it ahead of
        // organization among equal titles.
        val order = kinds.map { it.value }
        // Deduplication runs before sorting, so when two rows share a ref, the first one in daemon
        // order is kept, not the better-ranked one. The sort is stable, so rows tied on all three
        // keys keep their input order. The cap applies after sorting, so LIMIT keeps the top 12.
        return rows
            .distinctBy { subject(it).ref }
            .sortedWith(
                compareBy<CrmSubjectWire>(
                    { if (it.title.lowercase().startsWith(needle)) 0 else 1 },
                    { it.title.lowercase() },
                    { order.indexOf(it.kind.value) },
                ),
            )
            .take(LIMIT)
            .map { DocsSubjectHit(subject = subject(it), name = it.title) }
    }

    /** The DocsSubject a daemon autocomplete hit points at. */
    fun subject(row: CrmSubjectWire): DocsSubject =
        DocsSubject(kind = row.kind.value, subjectId = row.id)

    /**
     * Attach [subject] to the drafted [subjects], idempotent on ref.
     *
     * Re-attaching an already-drafted record is a no-op rather than a duplicate, so
     * drafted subjects form an ordered set.
     */
    fun adding(subjects: List<DocsSubject>, subject: DocsSubject): List<DocsSubject> =
        if (subjects.any { it.ref == subject.ref }) subjects else subjects + subject

    /** Detach [subject] from the drafted [subjects] by ref. */
    fun removing(subjects: List<DocsSubject>, subject: DocsSubject): List<DocsSubject> =
        subjects.filter { it.ref != subject.ref }

    /**
     * The chip label for a drafted subject: its resolved name when [names] has one,
     * otherwise a capitalised kind ("Organization") so even an unresolved record reads at a glance.
     */
    fun label(subject: DocsSubject, names: Map<String, String>): String =
        names[subject.ref] ?: subject.kind.replaceFirstChar { it.uppercaseChar() }
}
