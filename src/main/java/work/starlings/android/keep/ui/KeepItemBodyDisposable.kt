package work.starlings.android.keep.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Dispose also runs when the effect's keys change, clearing the body before it restarts.
 */
class KeepItemBodyDisposable(
    private val body: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // clear the item body when the effect leaves composition
        body.value = null
    }
}
