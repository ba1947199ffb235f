/*
 * Wraps AddWorkspaceFlow.submit as a no-argument function value, forwarding each call.
 */
package work.starlings.android

internal class SubmitReference(private val flow: AddWorkspaceFlow) : () -> Unit {
  override fun invoke() {
    flow.submit()
  }
}
