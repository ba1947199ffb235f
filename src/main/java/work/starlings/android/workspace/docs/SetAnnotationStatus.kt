/*
 * Sets a thread's status through its root annotation, then patches the local annotation list.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState

internal suspend fun setAnnotationStatus(
    data: DocsData,
    thread: DocsThread,
    status: String,
    annotations: MutableState<List<DocsAnnotation>>,
) {
    val updated = data.setStatus(thread.root.id, status)
    // Only the entry whose id matches the returned annotation is swapped, and list order is kept.
    annotations.value = annotations.value.map { if (it.id == updated.id) updated else it }
}
