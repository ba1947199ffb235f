package work.starlings.android.ui

import work.starlings.android.Search

/** One entry in a searchable picker: what it is, and how to find it. */
data class PickerOption(
    val id: String,
    val title: String,
    /** Extra matchable text shown alongside the title, never instead of it. */
    val context: String? = null,
    /** Secondary display text. */
    val subtitle: String? = null,
    /** A further display line, after [subtitle]. */
    val detail: String? = null,
) {
    /** What is actually displayed. */
    val visibleTitle: String
        get() = if (context.isNullOrEmpty()) title else "$context \u00b7 $title"

    fun matches(query: String): Boolean {
        // Whitespace-only queries also count as blank, so every option matches.
        if (query.isBlank()) return true
        // Title and context are searched as one space-joined string; a missing subtitle is passed
        // as empty.
        return Search.matches(query, listOfNotNull(title, context).joinToString(" "), subtitle.orEmpty())
    }
}
