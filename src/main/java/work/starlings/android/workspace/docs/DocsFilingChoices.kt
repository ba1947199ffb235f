package work.starlings.android.workspace.docs

/**
 * The folders, categories and subjects a note can be filed under.
 */
data class DocsFilingChoices(
    val folders: List<DocsFolder> = emptyList(),
    val categories: List<DocsSummary.CategoryCount> = emptyList(),
    val projects: List<DocsFilingChoices.Subject> = emptyList(),
    val leads: List<DocsFilingChoices.Subject> = emptyList(),
    val partners: List<DocsFilingChoices.Subject> = emptyList(),
) {
    /** A filable subject and the title a reader reads it by. */
    data class Subject(val subject: DocsSubject, val title: String)
}
