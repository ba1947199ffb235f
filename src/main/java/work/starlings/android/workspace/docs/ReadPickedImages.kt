package work.starlings.android.workspace.docs

import android.content.Context
import android.net.Uri

/** Read picker-granted content URIs into bytes. */
private suspend fun readPickedImages(
    uris: List<Uri>,
    context: Context,
): List<ByteArray> = uris.map { readImage(context, it) }
