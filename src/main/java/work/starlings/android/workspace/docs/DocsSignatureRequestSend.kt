/*
 * Builds a signature request from the signer, subject and message text in Compose state and sends
 * it for the document, then stores the returned request in sent and toasts a confirmation. Errors
 * other than cancellation, including ones thrown while building the request, become a danger
 * toast, and working is reset whatever the outcome.
 */
package work.starlings.android.workspace.docs

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.toast

internal suspend fun sendDocsSignatureRequest(
    data: DocsData,
    documentId: String,
    resources: Resources,
    count: Int,
    signers: MutableState<String>,
    subject: MutableState<String>,
    message: MutableState<String>,
    sent: MutableState<DocsSignatureRequest?>,
    working: MutableState<Boolean>,
) {
    try {
        val request = DocsShare.signatureRequest(
            signers.value,
            subject.value,
            message.value,
        )
        sent.value = data.requestSignatures(documentId, request)
        // count appears twice: once to choose the plural form and once as the format argument.
        toast(resources.getQuantityString(R.plurals.docs_sign_sent_to, count, count))
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        toast(said(exception), ToastTone.DANGER)
    } finally {
        working.value = false
    }
}
