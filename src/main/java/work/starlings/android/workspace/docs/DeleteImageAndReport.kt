/*
 * Deletes an image through DocsData, evicts its cached decodes, then calls onRemoved; any failure
 * becomes a described message in errorState, and removingState is set back to false on every exit.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun deleteImageAndReport(
    data: DocsData,
    documentId: String,
    image: DocsImage,
    onRemoved: () -> Unit,
    errorState: MutableState<String?>,
    removingState: MutableState<Boolean>,
) {
    try {
        data.deleteImage(documentId, image.id)
        // Every decode edge this image can be cached at — evict both.
        listOf(
            512,
            2048,
        ).forEach { edge ->
            DocsImageCache.shared.remove(
                DocsImageKeys.image(image.id) + "@" + edge,
            )
        }
        onRemoved()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw e
    } catch (e: Exception) {
        errorState.value = DocsData.describe(e)
    } finally {
        removingState.value = false
    }
}
