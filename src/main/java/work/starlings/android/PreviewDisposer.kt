/*
 * Stops the call's preview when the Compose effect owning this result is disposed.
 */
package work.starlings.android

import androidx.compose.runtime.DisposableEffectResult

class PreviewDisposer(private val call: CallSession) : DisposableEffectResult {
    override fun dispose() = call.stopPreview()
}
