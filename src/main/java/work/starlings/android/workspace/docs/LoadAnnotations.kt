/*
 * Fetches the annotations for a document id and replaces the Compose state's list with them.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState

internal suspend fun loadAnnotations(
    data: DocsData,
    documentId: String,
    annotations: MutableState<List<DocsAnnotation>>,
) {
    annotations.value = data.annotations(documentId)
}
