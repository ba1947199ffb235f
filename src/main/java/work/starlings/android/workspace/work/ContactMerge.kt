package work.starlings.android.workspace.work

import work.starlings.contracts.CoreMergeResponseData
import work.starlings.contracts.CrmContact

/**
 * Merge keeps one contact and retires the others.
 */
object ContactMerge {
    /** Every contact but [own], by name and falling back to the id. */
    fun candidates(rows: List<CrmContact>, own: String): List<Pair<String, String>> = rows
        .filter { it.id != own }
        .map { it.id to (ContactLines.name(it) ?: it.id) }

    /** The record to keep, or null when it is the current record itself. */
    fun survivor(current: String, kept: String): String? =
        kept.takeIf { it != current }

    /**
     * The ids the answer reports as merged away, without the kept one and
     * without repeats.
     */
    fun mergedAway(answer: CoreMergeResponseData): List<String> =
        answer.merged.filter { it != answer.kept }.distinct()
}
