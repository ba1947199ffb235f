package work.starlings.android.workspace.docs

/**
 * What the document browser can select. Each selection names the list read it asks for through [read].
 */
sealed interface DocsSelection {
    /** A category within one half of the rail. */
    data class Category(val category: String, val half: DocsRailHalf) : DocsSelection

    /** A subject, addressed by its kind and id. */
    data class Subject(val kind: String, val id: String, val title: String) : DocsSelection

    /** A browsable folder; [path] is the directory prefix its list is read under. */
    data class Folder(val path: String, val title: String) : DocsSelection

    /** The most recent documents. */
    data object Recent : DocsSelection

    /**
     * Asks for DocsListRead.Unfiled with that read's default arguments, whereas Recent passes 200
     * explicitly.
     */
    data object Unfiled : DocsSelection

    /**
     * A data object, so there is one shared instance and every Links selection compares equal. Its
     * read is DocsListRead.Links with default arguments.
     */
    data object Links : DocsSelection

    /** A document search; it has no list read. */
    data class Search(val query: String) : DocsSelection

    /** The list read this selection asks for; `null` for [Search]. */
    val read: DocsListRead?
        get() = when (this) {
            is Category -> DocsListRead.CategoryOnHalf(category, half)
            is Subject -> DocsListRead.About(DocsSubject(kind = kind, subjectId = id))
            is Folder -> DocsListRead.UnderPrefix(path)
            is Recent -> DocsListRead.Recent(200)
            is Unfiled -> DocsListRead.Unfiled()
            is Links -> DocsListRead.Links()
            is Search -> null
        }
}
