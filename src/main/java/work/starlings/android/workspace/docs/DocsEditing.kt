package work.starlings.android.workspace.docs

/**
 * Pure editing policy for the docs editor — no Android, no I/O. Dirty
 * tracking, the autosave payload (changed fields only), the draft/server
 * reconciliation on open, and post-save rebaselining. Every decision that
 * can be expressed as a function lives here so the autosave rules are
 * exercisable without a coroutine harness.
 */
object DocsEditing {

    /** Autosave debounce. */
    const val AUTOSAVE_DELAY_MS = 1_500L

    /** Whether [current] diverges from the last [saved] baseline. */
    fun isDirty(saved: DocsEditFields, current: DocsEditFields): Boolean = current != saved

    /**
     * The update payload for an edit cycle: only the fields that differ
     * from the baseline, with the optimistic-concurrency [contentHash] on
     * every write. Null when nothing changed (no save is sent).
     */
    fun update(
        saved: DocsEditFields,
        current: DocsEditFields,
        contentHash: String,
    ): DocsUpdateDocument? {
        // The title is compared and sent trimmed, so a pure-whitespace
        // difference is not a change.
        val trimmedTitle = current.title.trim()
        // A title that differs only in surrounding whitespace counts as unchanged, e.g. a current
        // "Notes  " against a saved "Notes" sends no title.
        val titleChanged = trimmedTitle != saved.title
        val bodyChanged = current.body != saved.body
        val categoryChanged = current.category != saved.category
        // isDirty compares the untrimmed fields, so a whitespace-only title edit can be dirty yet
        // yield no payload here; the caller then settles to Clean.
        if (!titleChanged && !bodyChanged && !categoryChanged) return null
        return DocsUpdateDocument(
            title = trimmedTitle.takeIf { titleChanged },
            bodyMd = current.body.takeIf { bodyChanged },
            category = if (categoryChanged) {
                // The current category may be null, so Keep stays distinct from an explicit change
                // to null.
                DocsUpdateDocument.CategoryChange.to(current.category)
            } else {
                DocsUpdateDocument.CategoryChange.Keep
            },
            ifContentHash = contentHash,
        )
    }

    /**
     * Open-time reconciliation: a persisted draft wins over the server body
     * only when it actually diverges from it. A draft that *equals* the
     * server body carries no unsaved work.
     */
    fun draftWins(draft: String?, serverBody: String?): Boolean =
        draft != null && draft != (serverBody ?: "")

    /**
     * Rebase after a successful save: [current] is the field set that was
     * written, with the title normalized the same way the payload trims it.
     */
    fun savedAfter(current: DocsEditFields): DocsEditFields =
        current.copy(title = current.title.trim())
}
