/*
 * Sets a document's visibility on or off through the data layer and passes the returned detail to
 * onVisibility. Only when turning it on is the www link copied. Errors other than cancellation
 * become a danger toast, and switching is reset whatever the outcome.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import java.util.concurrent.CancellationException
import work.starlings.android.ui.ToastTone

internal suspend fun updateDocsVisibility(
    data: DocsData,
    documentId: String,
    on: Boolean,
    onVisibility: (DocsDocumentDetail) -> Unit,
    wwwLink: String,
    shownVisibility: MutableState<String>,
    clipboard: ClipboardManager,
    copiedText: String,
    switching: MutableState<Boolean>,
    copyShareLink: (ClipboardManager, String, String) -> Unit,
    showToast: (String, ToastTone) -> Unit,
) {
    try {
        val detail = data.setVisibility(documentId, DocsShare.visibility(on))
        // Shows the visibility the server returned, not the requested one, so the two cannot drift
        // apart.
        shownVisibility.value = detail.visibility
        onVisibility(detail)
        if (on) {
            copyShareLink(clipboard, copiedText, wwwLink)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        showToast(said(exception), ToastTone.DANGER)
    } finally {
        switching.value = false
    }
}
