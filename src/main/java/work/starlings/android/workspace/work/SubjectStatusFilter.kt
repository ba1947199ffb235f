package work.starlings.android.workspace.work

import android.content.res.Resources
import work.starlings.android.R
import work.starlings.contracts.CrmSubjectCountsResponse
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Pipeline

/**
 * The shared sub-filter/status legend: which statuses the current subject's pipelines offer,
 * with the per-status badge counts from the subject counts envelope. Derived from the pipeline
 * list.
 */
object SubjectStatusFilter {
    const val ALL = "all"
    /**
     * Always first in options, with ALL always last.
     */
    const val DEFAULT = "open"

    /** The ordered list of valid status-filter ids — `open`, every pipeline stage id, then `all`.
     * Deduplicated. */
    fun options(pipelines: List<Pipeline>, kind: CrmSubjectKind): List<String> =
        listOf(DEFAULT) +
            SubjectPipelines.of(pipelines, kind)
                .flatMap { p -> p.stages.map { it.id } }
                .distinct() +
            ALL

    /** Per-status badge counts from a counts row (`null` → all zero). */
    fun badges(bucket: Map<String, Long>?, pipelines: List<Pipeline>, kind: CrmSubjectKind): Map<String, Int> =
        options(pipelines, kind).associateWith { id -> (bucket?.get(id) ?: 0L).toInt() }

    // Pick the right bucket.
    fun internal(counts: CrmSubjectCountsResponse, pipelines: List<Pipeline>): Map<String, Int> =
        badges(counts.isInternal, pipelines, CrmSubjectKind.PROJECT)

    fun client(counts: CrmSubjectCountsResponse, pipelines: List<Pipeline>): Map<String, Int> =
        badges(counts.client, pipelines, CrmSubjectKind.PROJECT)

    fun leads(counts: CrmSubjectCountsResponse, pipelines: List<Pipeline>): Map<String, Int> =
        badges(counts.counts, pipelines, CrmSubjectKind.LEAD)

    /** Chip label for a filter id, resolved against the pipeline stages: a stage's own label;
     * prefixed with its pipeline when this kind has more than one pipeline. */
    fun title(r: Resources, pipelines: List<Pipeline>, kind: CrmSubjectKind, id: String): String {
        // Reserved ids are resolved first, so a stage whose id is "open" or "all" never shows its
        // own label.
        when (id) {
            DEFAULT -> return r.getString(R.string.work_open_menu)
            ALL -> return r.getString(R.string.work_status_all)
        }
        val subjectPipelines = SubjectPipelines.of(pipelines, kind)
        // When stage ids repeat across pipelines, the first pipeline holding the id supplies the
        // label and prefix.
        val stage = subjectPipelines
            .firstNotNullOfOrNull { p -> p.stages.find { it.id == id }?.let { p to it } }
        // An id missing from this kind's stages falls back to the raw id as its label.
        val (pipeline, s) = stage ?: return id
        val label = s.label ?: id
        // With more than one pipeline this reads "Sales · Won"; otherwise just "Won".
        return if (subjectPipelines.size > 1) "${pipeline.label} · $label" else label
    }
}
