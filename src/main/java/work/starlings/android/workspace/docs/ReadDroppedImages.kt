package work.starlings.android.workspace.docs

import android.content.Context
import android.net.Uri
import android.view.DragAndDropPermissions

/** Read dropped content URIs into bytes, then release the grant. */
private suspend fun readDroppedImages(
    uris: List<Uri>,
    permission: DragAndDropPermissions?,
    context: Context,
): List<ByteArray> = try {
    uris.map { readImage(context, it) }
} finally {
    // Runs even when a read throws; a null permission leaves nothing to release.
    permission?.release()
}
