package work.starlings.android.workspace.work

import java.text.Normalizer

object RelationSearch {
    const val MIN_QUERY = 2

    /** Query comparison form: trimmed, combining marks removed, lower case. */
    fun fold(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()

    /** Create is offered only when the finished search for the current query has no exact hit. */
    fun canCreate(query: String, searched: String, hits: List<String>, searching: Boolean, failed: Boolean): Boolean {
        // "Café" folds to "cafe", so length is counted after folding.
        val current = fold(query)
        // The finished search must be for this same folded query, so results from an older query
        // never offer Create.
        return current.length >= MIN_QUERY && !searching && !failed && fold(searched) == current &&
            hits.none { fold(it) == current }
    }
}
