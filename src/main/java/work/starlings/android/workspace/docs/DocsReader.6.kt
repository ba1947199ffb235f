package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun docsAnnotations(state: MutableState<List<DocsAnnotation>>): List<DocsAnnotation> = state.value

private fun isComposing(state: MutableState<Boolean>): Boolean = state.value

private fun setComposing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun docsError(state: MutableState<String?>): String? = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isShowingResolved(state: MutableState<Boolean>): Boolean = state.value

private fun setShowingResolved(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Runs one remote action and shows any failure as the error instead of throwing; a success
 * clears the error. Cancellation is rethrown.
 */
private suspend fun attempt(errorState: MutableState<String?>, block: suspend () -> Unit) {
  try {
    block()
    // Cleared only after the block completes, so an earlier error stays visible until a later
    // action succeeds.
    setDocsError(errorState, null)
  } catch (cause: CancellationException) {
    throw cause
  } catch (cause: Exception) {
    setDocsError(errorState, DocsData.describe(cause))
  }
}

/** Posts one comment and appends the result to the annotations. */
private suspend fun postComment(
  data: DocsData,
  documentId: String,
  annotationsState: MutableState<List<DocsAnnotation>>,
  errorState: MutableState<String?>,
  body: String,
  parentId: String,
) {
  attempt(errorState) {
    setDocsAnnotations(annotationsState, docsAnnotations(annotationsState) + data.post(documentId, body, parentId))
  }
}

/** Resolves or reopens a whole thread, replacing its entry with the server's copy. */
private fun setStatus(
  scope: CoroutineScope,
  data: DocsData,
  annotationsState: MutableState<List<DocsAnnotation>>,
  errorState: MutableState<String?>,
  thread: DocsThread,
  status: String,
) {
  // Launched so the caller returns at once. The outcome reaches the UI only through the
  // annotations and error state.
  scope.launch {
    attempt(errorState) { updateComment(data, thread, status, annotationsState) }
  }
}

private fun onStatusPicked(
  thread: DocsThread,
  scope: CoroutineScope,
  data: DocsData,
  annotationsState: MutableState<List<DocsAnnotation>>,
  errorState: MutableState<String?>,
  status: String,
) {
  // Picking and toggling take the same path, with the status string passed through unchanged.
  setStatus(scope, data, annotationsState, errorState, thread, status)
}

private fun onStatusToggled(
  thread: DocsThread,
  scope: CoroutineScope,
  data: DocsData,
  annotationsState: MutableState<List<DocsAnnotation>>,
  errorState: MutableState<String?>,
  status: String,
) {
  setStatus(scope, data, annotationsState, errorState, thread, status)
}
