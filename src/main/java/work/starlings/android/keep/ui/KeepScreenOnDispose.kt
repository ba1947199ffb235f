package work.starlings.android.keep.ui

import androidx.compose.runtime.DisposableEffectResult

/// Result of the screen's disposable effect.
class KeepScreenOnDispose : DisposableEffectResult {
    /// Nothing to release.
    override fun dispose() {}
}
