/*
 * Revokes one grant through the data layer and only after that call returns drops each grant with
 * the same id from the shown list; failures other than cancellation show a danger toast and leave
 * the list as it was.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import work.starlings.android.ui.ToastTone

internal suspend fun revokeDocsGrant(
    data: DocsData,
    grant: DocsGrant,
    grants: MutableState<List<DocsGrant>>,
    showToast: (String, ToastTone) -> Unit,
) {
    try {
        data.revokeGrant(grant.id)
        grants.value = grants.value.filterNot { it.id == grant.id }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        showToast(said(exception), ToastTone.DANGER)
    }
}
