package work.starlings.android.workspace.docs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import work.starlings.android.R
import work.starlings.android.ui.LoadingState
import work.starlings.android.ui.RetryState

// Scope that is not tied to any composition, on the main dispatcher.
internal val leavingSaves: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

/** Shows one document: a conflict view, the editor, a retry state or a loading state.
 *
 * [onLoaded] is called with the loaded document whenever its id changes.
 */
@Composable
fun DocsReader(
    documentId: String,
    data: DocsData,
    rail: DocsRailState,
    onLoaded: (DocsDocumentDetail) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val model =
        remember(documentId) {
            // A new documentId builds a fresh model; the keyed effects below then load it and
            // dispose the previous one.
            DocsEditorModel(documentId, data, DocsDrafts(File(context.filesDir, "docs-drafts")), scope)
        }

    LaunchedEffect(model) { model.load() }

    DisposableEffect(model) {
        onDispose { model.disposeModel() }
    }

    val document = model.document
    // Keyed on the id rather than the document, so onLoaded runs once per loaded id, not whenever
    // the document object changes.
    LaunchedEffect(document?.id) {
        document?.let { onLoaded(it) }
    }
    val conflict = model.conflict
    val loadError = model.loadError
    // Conflict is checked before document, so a loaded document with a conflict shows the conflict
    // view instead of the editor.
    if (conflict != null) {
        ConflictView(
            model.body,
            conflict,
            { mine -> scope.launch { model.resolveConflict(mine) } },
        )
    } else if (document != null) {
        Editor(document, model, data, rail)
    } else if (loadError != null) {
        RetryState(
            stringResource(R.string.docs_open_failed),
            loadError,
            stringResource(R.string.docs_retry),
            { scope.launch { model.retryLoad() } },
        )
    } else {
        LoadingState(stringResource(R.string.docs_opening))
    }
}
