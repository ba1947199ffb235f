package work.starlings.android.workspace.docs

/** An act on a note's filing. */
sealed interface DocsFilingAct {

    /** Use a category, or clear the filed category. */
    data class Category(val category: String?) : DocsFilingAct

    /** Add a project, lead, or partner subject. */
    data class AddSubject(val subject: DocsSubject) : DocsFilingAct

    /** Remove a filed subject. */
    data class RemoveSubject(val subject: DocsSubject) : DocsFilingAct

    /** Move the note to a folder. */
    data class Folder(val path: String) : DocsFilingAct
}
