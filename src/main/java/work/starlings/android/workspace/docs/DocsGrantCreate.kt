/*
 * Creates a grant from the role and email in Compose state, adds it to the top of the shown list
 * and copies its link; failures other than cancellation show a danger toast.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import java.util.concurrent.CancellationException
import work.starlings.android.ui.ToastTone

internal suspend fun createDocsGrant(
    data: DocsData,
    documentId: String,
    role: MutableState<String>,
    email: MutableState<String>,
    grants: MutableState<List<DocsGrant>>,
    clipboard: ClipboardManager,
    copiedText: String,
    working: MutableState<Boolean>,
    copyShareLink: (ClipboardManager, String, String) -> Unit,
    showToast: (String, ToastTone) -> Unit,
) {
    try {
        val grant = data.createGrant(documentId, DocsShare.grant(role.value, email.value))
        grants.value = listOf(grant) + grants.value
        copyShareLink(clipboard, copiedText, grant.url)
        // Cleared only after the grant and link copy succeed, so a failed attempt keeps the typed
        // email.
        email.value = ""
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        showToast(said(exception), ToastTone.DANGER)
    } finally {
        working.value = false
    }
}
