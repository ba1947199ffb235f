/*
 * Passes a dismissal straight to the caller's callback.
 */
package work.starlings.android.keep.ui

private fun dismissRecoveryCeremony(onDismiss: () -> Unit) {
    onDismiss()
}
