/*
 * Reads an image from the URI, uploads it through the store and appends a markdown reference to
 * the issue details, reporting through the given Compose states; a read failure sets the error
 * before attaching is raised.
 */
package work.starlings.android.workspace.work

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun pickIssueImage(
    context: Context,
    uri: Uri,
    store: WorkStore,
    error: MutableState<String?>,
    attaching: MutableState<Boolean>,
    details: MutableState<String>,
) {
    val picked = try {
        IssueImage.read(context, uri)
    } catch (caught: IllegalStateException) {
        error.value = caught.message
        return
    }
    attaching.value = true
    try {
        val ref = store.uploadIssueImage(picked.data, picked.contentType)
        details.value = IssueImage.appending(
            IssueImage.markdown(picked.name, ref),
            details.value,
        )
        error.value = null
    } catch (caught: Exception) {
        // Rethrown so that cancelling the coroutine is not shown as an upload error.
        if (caught is CancellationException) throw caught
        error.value = caught.workMessage()
    } finally {
        // Clears attaching on success, failure or cancellation alike.
        attaching.value = false
    }
}
