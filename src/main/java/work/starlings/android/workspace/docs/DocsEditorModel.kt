package work.starlings.android.workspace.docs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Unit of state and behaviour for editing one document: Compose snapshot
 * state, load/reconcile, the autosave debounce, flush and the
 * version-conflict resolution.
 */
class DocsEditorModel(
    val documentId: String,
    private val data: DocsData,
    private val drafts: DocsDrafts,
    private val scope: CoroutineScope,
) {
    var document by mutableStateOf<DocsDocumentDetail?>(null)
        private set

    /** The title/body/category the user currently sees (drives UI + drafts). */
    var title by mutableStateOf("")
    var body by mutableStateOf("")
    var category by mutableStateOf<String?>(null)

    /** Category options for the picker as (id, label) pairs (best-effort). */
    var categories by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set

    var version by mutableStateOf(0)
        private set

    var saveState by mutableStateOf<DocsSaveState>(DocsSaveState.Clean)
        private set

    /** Non-null when loading the document failed. */
    var loadError by mutableStateOf<String?>(null)
        private set

    /**
     * Non-null when a save hit a version conflict and we've fetched the
     * latest server doc for the user to resolve (keep mine / use latest).
     */
    var conflict by mutableStateOf<DocsDocumentDetail?>(null)
        private set

    /** The saved baseline and the precondition parts of the loaded doc. */
    private var saved = DocsEditFields("", "", null)
    private var contentHash = ""

    private val current: DocsEditFields get() = DocsEditFields(title, body, category)
    private var autosaveJob: Job? = null
    private var uploading = false

    /** Loads the document plus its category options and reconciles any
     *  persisted draft. */
    suspend fun load() {
        // Seed from the categories cache first so the picker is populated
        // instantly.
        if (categories.isEmpty()) {
            // The cache only seeds an empty list, so reloading never reverts fresh options to
            // cached ones.
            data.cachedCategories()?.let { cached -> categories = cached.map { it.id to it.label } }
        }
        try {
            val fresh = data.document(documentId)
            // apply resets the baseline and state to Clean first, so a winning draft is judged
            // against the fresh server fields.
            apply(fresh)
            // Reconcile a recovered draft: it wins only if it actually
            // diverges from the fresh server body (see [DocsEditing.draftWins]).
            val draft = drafts.read(documentId)
            if (DocsEditing.draftWins(draft, fresh.bodyMd)) {
                // draftWins guarantees a non-null draft here; drafts hold only the body, so the
                // title and category stay at the server values.
                body = draft.orEmpty()
                saveState = DocsSaveState.Dirty
                schedule()
            }
            loadError = null
        } catch (ce: CancellationException) {
            // Rethrown so the catch-all below cannot swallow coroutine cancellation.
            throw ce
        } catch (e: Exception) {
            loadError = DocsData.describe(e)
        }

        // The category list refreshes independently and best-effort: a
        // failure here must never clobber a document that loaded fine.
        try {
            categories = data.categories().map { it.id to it.label }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Keep the cached options.
        }
    }

    /** Called on every title/body/category change: mirror to the draft and
     *  debounce an autosave — or settle when the change undid a pending
     *  save's whole diff (typing back to the baseline must not leave the UI
     *  promising a save that [save] would skip). */
    fun edited() {
        // While a conflict is open, edits stay in memory only, with no draft and no autosave,
        // until resolve runs.
        if (document == null || conflict != null) return
        if (!DocsEditing.isDirty(saved, current)) {
            // Back to the saved baseline: a pending "Unsaved changes" state
            // is settled.
            if (saveState == DocsSaveState.Dirty) saveState = DocsSaveState.Clean
            drafts.clear(documentId)
            return
        }
        drafts.write(documentId, body)
        saveState = DocsSaveState.Dirty
        schedule()
    }

    /** Cancels the debounce and saves now. */
    suspend fun flush() {
        // Cancelling first stops the pending debounced job from sending a second save after this
        // one.
        autosaveJob?.cancel()
        save()
    }

    /**
     * Resolves an outstanding version [conflict]: [keepMine] commits the
     * in-memory edits against the conflicting document's contentHash;
     * otherwise adopts the server version and drops the local edits.
     */
    suspend fun resolve(keepMine: Boolean) {
        val remote = conflict ?: return
        if (keepMine) {
            // Only the hash moves to the remote one so the retry passes the precondition; the
            // baseline is untouched, so the payload holds every field that differs from the
            // pre-conflict baseline.
            contentHash = remote.contentHash
            conflict = null
            save()
        } else {
            // Drops local title, body and category in favour of the remote ones and makes the
            // remote doc the baseline.
            apply(remote)
            drafts.clear(documentId)
            conflict = null
        }
    }

    private fun schedule() {
        // An upload in flight finishes; it reschedules itself when edits landed meanwhile.
        if (uploading) return
        autosaveJob?.cancel()
        // Each edit restarts the delay, so only a 1,500 ms pause after the last edit triggers a
        // save.
        autosaveJob = scope.launch {
            delay(DocsEditing.AUTOSAVE_DELAY_MS)
            save()
        }
    }

    private suspend fun save() {
        val doc = document ?: return
        // A conflict blocks every save until resolve clears it.
        if (!doc.editable || conflict != null) return
        // The payload is "every field that differs from the saved baseline";
        // nothing changed, nothing sent.
        val fields = current
        val payload = DocsEditing.update(saved, fields, contentHash) ?: run {
            saveState = DocsSaveState.Clean
            return
        }
        saveState = DocsSaveState.Saving
        try {
            uploading = true
            val updated = try { data.update(documentId, payload) } finally { uploading = false }
            contentHash = updated.contentHash
            version = updated.version
            // Rebasing to the sent fields rather than the live ones keeps edits made during the
            // upload dirty.
            saved = DocsEditing.savedAfter(fields)
            document = updated
            // A draft is a *recovery copy* of unsaved edits — once the edit
            // it mirrors has saved, the copy is spent. Never clear while
            // the body changed during the upload.
            if (body == fields.body) drafts.clear(documentId)
            saveState = if (DocsEditing.isDirty(saved, current)) DocsSaveState.Dirty else DocsSaveState.Clean
            // Keystrokes that landed during the upload must not strand.
            if (saveState == DocsSaveState.Dirty) schedule()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            if (DocsData.isHashMismatch(e)) {
                // The document changed elsewhere — fetch the latest so the
                // user can resolve.
                try {
                    conflict = data.document(documentId)
                } catch (ce2: CancellationException) {
                    throw ce2
                } catch (e2: Exception) {
                    saveState = DocsSaveState.Failed("This document changed elsewhere; couldn’t fetch the latest.")
                }
            } else {
                // Keep the draft so the work survives until a save succeeds.
                saveState = DocsSaveState.Failed(DocsData.describe(e))
            }
        }
    }

    /**
     * Applies an updated detail from elsewhere to *this* open document only:
     * replaces the shown document; the edited fields, baseline,
     * draft/dirty/conflict state are untouched.
     */
    fun applyShared(updated: DocsDocumentDetail) {
        // Only the shown document changes; contentHash and the baseline stay, so the next save
        // still uses the hash from the last load or save.
        if (updated.id != documentId) return

        document = updated
    }

    /** Replaces all server-owned fields with [detail] as the new baseline. */
    private fun apply(detail: DocsDocumentDetail) {
        document = detail
        title = detail.title
        // A null server body loads as "", matching draftWins, which treats null as "".
        body = detail.bodyMd ?: ""
        category = detail.category
        version = detail.version
        contentHash = detail.contentHash
        saved = DocsEditFields.of(detail)
        saveState = DocsSaveState.Clean
    }

    private companion object {
        const val CHANGED_ELSEWHERE = "This document changed elsewhere; couldn’t fetch the latest."
    }
}
