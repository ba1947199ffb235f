/*
 * Loads the document by id and passes it to the editor model as shared content.
 */
package work.starlings.android.workspace.docs

import java.util.concurrent.CancellationException

internal suspend fun applyDocument(
    model: DocsEditorModel,
    data: DocsData,
    document: DocsDocumentDetail,
) {
    try {
        model.applyShared(data.document(document.id))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // other failures are ignored
    }
}
