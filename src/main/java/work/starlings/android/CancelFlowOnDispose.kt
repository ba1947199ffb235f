package work.starlings.android

import androidx.compose.runtime.DisposableEffectResult

/** Cancels the add-workspace flow when the sheet leaves the composition. */
internal class CancelFlowOnDispose(private val flow: AddWorkspaceFlow) :
    DisposableEffectResult {
  /**
   * Compose calls this when the effect leaves composition or its keys change.
   */
  override fun dispose() {
    flow.cancel()
  }
}
