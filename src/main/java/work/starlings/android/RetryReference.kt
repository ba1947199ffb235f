/*
 * Wraps AddWorkspaceFlow.retry as a no-argument function value, forwarding each call.
 */
package work.starlings.android

internal class RetryReference(private val flow: AddWorkspaceFlow) : () -> Unit {
  override fun invoke() {
    flow.retry()
  }
}
