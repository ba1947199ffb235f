package work.starlings.android.workspace.docs

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/**
 * Rail layout and list rules for the docs workspace.
 */
object DocsRules {

    const val DOCS_ORIGIN = "https://library.portal.example"

    val railTable = listOf(
        RailBlock("explore", "docs.explore", false),
        RailBlock("work", "docs.work", false),
        RailBlock("projects", "docs.projects", true),
        RailBlock("leads", "docs.leads", true),
        RailBlock("partners", "docs.partners", true),
        RailBlock("folders", "docs.folders", true),
        RailBlock("library", "docs.library", false),
    )

    val railFoldersLeftOut = listOf("/work", "/published")

    /** Block ordering + hide-when-empty. `empty` = blocks whose data is empty. */
    fun blocks(empty: Set<DocsBlock>, table: List<RailBlock> = railTable): List<Pair<DocsBlock, RailBlock>> =
        table.mapNotNull { b ->
            val block = DocsBlock.entries.firstOrNull { it.id == b.id } ?: return@mapNotNull null
            // A block is dropped only when it both hides when empty and is in the empty set; table
            // rows with no matching DocsBlock are always dropped.
            if (b.hidesWhenEmpty && block in empty) null else block to b
        }

    /**
     * With no per-source breakdown, only the WORK half shows the plain category list; the other
     * half gets nothing.
     */
    fun categories(summary: DocsSummary, half: DocsRailHalf, includeEmpty: Boolean = false): List<DocsSummary.CategoryCount> {
        if (summary.bySource.isEmpty()) {
            return if (half == DocsRailHalf.WORK) {
                if (includeEmpty) summary.categories else summary.categories.filter { it.count > 0 }
            } else emptyList()
        }
        val counts = LinkedHashMap<String, Int>()
        val labels = LinkedHashMap<String, String?>()
        for (s in summary.bySource) {
            if (DocsRailHalf.of(s.source) == half) {
                // Counts for one category are summed across every source in this half, and the
                // label from the last such source wins.
                counts[s.category] = (counts[s.category] ?: 0) + s.count
                labels[s.category] = s.label
            }
        }
        // Known categories keep the summary's order and label, but their count is replaced by this
        // half's total.
        val out = summary.categories.mapNotNull { b ->
            val count = counts[b.category] ?: 0
            if (count <= 0 && !includeEmpty) null else b.copy(count = count)
        }.toMutableList()
        val seen = summary.categories.map { it.category }.toSet()
        for (s in summary.bySource) {
            // Categories that exist only in the per-source rows are appended after the known ones,
            // in first-seen order and once each.
            if (DocsRailHalf.of(s.source) == half && s.category !in seen && out.none { it.category == s.category }) {
                // The half filter above already put this category into counts, so the continue
                // never skips a row here.
                val count = counts[s.category] ?: continue
                out += DocsSummary.CategoryCount(s.category, labels[s.category] ?: s.label, count)
            }
        }
        return out
    }

    /**
     * This is a prefix test, so any path starting with "/published" is excluded, not just that
     * folder.
     */
    fun moveTargets(tree: List<DocsFolder>): List<DocsFolder> =
        tree.filter { !it.path.startsWith("/published") && it.sourceKey == null }

    fun folders(summary: List<DocsSummary.FolderCount>, tree: List<DocsFolder>): List<DocsSummary.FolderCount> {
        val targetPaths = moveTargets(tree).map { it.path }.toSet()
        return summary.filter { f ->
            f.path !in railFoldersLeftOut && (f.count > 0 || f.path in targetPaths)
        }
    }

    fun label(summary: DocsSummary?, category: String): String =
        summary?.categories?.firstOrNull { it.category == category }?.label ?: fallbackLabel(category)

    fun fallbackLabel(category: String): String {
        // "follow-up" becomes "Follow up"; an empty category stays empty.
        val t = category.replace('-', ' ')
        return t.take(1).uppercase() + t.drop(1)
    }

    fun groups(written: List<DocsDocumentSummary>, subjects: List<CrmSubjectWire>, kind: CrmSubjectKind): List<DocsSubjectGroup> {
        val counts = LinkedHashMap<String, Int>()
        // Every matching subject entry counts, so a document listing one subject twice adds 2.
        for (d in written) for (s in d.subjects) if (s.kind == kind.value) counts[s.subjectId] = (counts[s.subjectId] ?: 0) + 1
        // With duplicate ids the first subject wins; counted ids missing from subjects are
        // dropped.
        val byId = subjects.groupBy { it.id }.mapValues { it.value.first() }
        return counts.entries.mapNotNull { (id, count) ->
            byId[id]?.let { DocsSubjectGroup(it, count, kind.value) }
        }.sortedWith(compareByDescending<DocsSubjectGroup> { it.count }.thenBy { it.subject.title.lowercase() })
    }

    /** Groups annotations by thread; the root is the earliest top-level annotation, the rest are replies. */
    fun threads(annotations: List<DocsAnnotation>): List<DocsThread> {
        val byThread = annotations.groupBy { it.threadId }
        return byThread.values.mapNotNull { group ->
            val ordered = group.sortedBy { it.createdAt }
            // If no annotation in the thread is top-level, the earliest one becomes the root.
            val root = ordered.firstOrNull { it.parentId == null } ?: ordered.firstOrNull() ?: return@mapNotNull null
            DocsThread(root, ordered.filter { it.id != root.id })
        }.sortedByDescending { it.root.createdAt }
    }

    /**
     * Tolerant ISO-8601 parse: tries an instant, then an offset date-time, then a
     * local date-time (space or `T` separated) read as UTC.
     * Returns null when the string can't be parsed in any of these forms.
     */
    fun instant(value: String): Instant? {
        val s = value.trim()
        if (s.isEmpty()) return null
        try { return Instant.parse(s) } catch (_: Throwable) {}
        try { return OffsetDateTime.parse(s).toInstant() } catch (_: Throwable) {}
        // Every space becomes a T, so "yyyy-MM-dd HH:mm:ss" parses and is read as UTC.
        return try { LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC) } catch (_: Throwable) { null }
    }

    /**
     * Short stamp in the user's zone: **same day → `HH:mm`, same year → `d MMM`,
     * otherwise `d MMM yyyy`**.
     * `null` when [iso] can't be parsed at all.
     */
    fun updatedLabel(
        iso: String,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String? {
        val at = instant(iso) ?: return null
        val atZ = at.atZone(zone)
        // The same-day test compares calendar dates in zone, so 23:59 and 00:01 on the next day
        // count as different days.
        val sameDay = atZ.toLocalDate() == now.atZone(zone).toLocalDate()
        val pattern = when {
            sameDay -> "HH:mm"
            atZ.year == now.atZone(zone).year -> "d MMM"
            else -> "d MMM yyyy"
        }
        return DateTimeFormatter.ofPattern(pattern, locale).format(atZ)
    }

    /** The LOCAL `LocalDate` an ISO stamp falls on, in [zone]; null on parse failure. */
    fun day(iso: String, zone: ZoneId = ZoneId.systemDefault()): LocalDate? = instant(iso)?.atZone(zone)?.toLocalDate()

    /**
     * Row metadata facts for one [DocsDocumentSummary].
     *
     * `who` is the part of `updatedBy` before `@`, or `null` when that is empty or the
     * `"core"` system actor. `edited` is the server stamp (`updatedAt`) **only when it
     * lands on a different LOCAL-date than `written`** (or `written` is unknown); else
     * `null`. `version` is kept only when above 1.
     */
    data class RowFacts(val written: LocalDate?, val edited: Instant?, val version: Int?, val who: String?)

    fun rowFacts(document: DocsDocumentSummary, zone: ZoneId = ZoneId.systemDefault()): RowFacts {
        val written = day(document.written, zone)
        // updatedAt is kept when the written day is unknown or falls on another local day.
        val edited = instant(document.updatedAt)?.takeIf { written == null || it.atZone(zone).toLocalDate() != written }
        // "name@host" gives "name"; "@host" gives an empty string and so null.
        val who = document.updatedBy?.substringBefore('@')?.takeIf { it.isNotEmpty() && it != "core" }
        // A missing version counts as 1 and is dropped.
        val version = if ((document.version ?: 1) > 1) document.version else null
        return RowFacts(written, edited, version, who)
    }

    fun publicLink(path: String): String = "$DOCS_ORIGIN/doc$path"

    // Link-source discriminators.
    const val LINK_SOURCE_KIND = "link"
    const val LINK_FETCH_FAILED = "failed"

}
