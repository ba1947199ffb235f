package work.starlings.android.workspace.docs

/**
 * A filing change to be written back to a note.
 */
sealed interface DocsFilingWrite {
    /**
     * A null category clears the filed one, as in Category.
     */
    data class SetCategory(val category: String?) : DocsFilingWrite
    data class SetSubjects(val subjects: List<DocsSubject>) : DocsFilingWrite
    data class Move(val folderPath: String) : DocsFilingWrite
}
