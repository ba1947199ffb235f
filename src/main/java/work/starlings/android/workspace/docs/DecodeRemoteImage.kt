package work.starlings.android.workspace.docs

import androidx.compose.ui.graphics.ImageBitmap
import work.starlings.android.workspace.team.decodeImage
import kotlin.coroutines.cancellation.CancellationException

/** Decodes the bytes at the given edge, or null when decoding fails. */
private suspend fun decodeRemoteImage(bytes: ByteArray, edge: Int): ImageBitmap? =
    try {
        decodeImage(bytes, edge)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
