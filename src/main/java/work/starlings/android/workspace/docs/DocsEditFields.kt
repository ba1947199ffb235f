package work.starlings.android.workspace.docs

/**
 * The fields an edit form is seeded with, derived from a [DocsDocumentDetail].
 */
data class DocsEditFields(val title: String, val body: String, val category: String?) {
    /**
     * Only the body is normalised, so a seeded form never holds a null body; category may stay
     * null.
     */
    companion object {
        /** Seeds an edit of [document]. The body comes from the detail's `body_md`,
         *  empty when that is absent. */
        fun of(document: DocsDocumentDetail): DocsEditFields = DocsEditFields(
            title = document.title,
            body = document.bodyMd.orEmpty(),
            category = document.category,
        )
    }
}
