package work.starlings.android.workspace.docs

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.launch

/**
 * Flushes pending edits on the [leavingSaves] scope when the editor leaves composition.
 */
class OnDisposeFlush(private val model: DocsEditorModel) : DisposableEffectResult {
    override fun dispose() {
        // dispose() cannot suspend, so the flush is launched as a coroutine instead.
        leavingSaves.launch { flushModel(model) }
    }
}
