/*
 * Loads an image's bytes from DocsData by document and image id.
 */
package work.starlings.android.workspace.docs

private suspend fun fetchImageBytes(
    data: DocsData,
    documentId: String,
    image: DocsImage,
): ByteArray? = data.imageData(documentId, image.id)
