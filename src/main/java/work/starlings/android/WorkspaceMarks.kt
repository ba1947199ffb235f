package work.starlings.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The marks of the registered workspaces, keyed by web origin and mark address.
 */
class WorkspaceMarks(
    private val directory: WorkspaceDirectory,
    private val scope: CoroutineScope,
) {
    /**
     * This is a state map, so Compose readers of mark update when a fetch lands.
     */
    private val read = mutableStateMapOf<String, ByteArray>()
    private val asked = mutableSetOf<String>()

    /**
     * The mark address is part of the key, so a changed address for the same origin is fetched
     * anew.
     */
    private fun key(workspace: StarlingsWorkspace) = "${workspace.webOrigin} ${workspace.markUrl}"

    /** The mark once it has been fetched. A workspace without one has nothing to show. */
    fun mark(workspace: StarlingsWorkspace): ByteArray? =
        if (workspace.markUrl == null) null else read[key(workspace)]

    /** Fetches the mark of [workspace] once, unless it has none or one is already on its way. */
    fun load(workspace: StarlingsWorkspace) {
        if (workspace.markUrl == null) return
        val key = key(workspace)
        if (key in read) return
        // add returns false while a fetch for this key is in flight or has already succeeded.
        if (!asked.add(key)) return
        scope.launch {
            val data = directory.markData(workspace)
            // A failed fetch frees the key so a later load retries. A successful one stays marked.
            if (data != null) read[key] = data else asked.remove(key)
        }
    }
}

/// Draws a workspace mark picture in a single ink: a raster image is tinted with [ink], a vector
/// outline is filled with it.
@Composable
fun WorkspaceMarkPictureView(picture: WorkspaceMarkPicture, size: Dp, ink: Color, modifier: Modifier = Modifier) {
    // Both branches ignore the picture's own colours and paint only in ink, at the same square
    // size.
    when (picture) {
        is WorkspaceMarkPicture.Raster ->
            Image(
                bitmap = picture.image,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(ink),
                modifier = modifier.size(size),
            )
        is WorkspaceMarkPicture.Vector ->
            Canvas(modifier.size(size)) {
                // this.size is the canvas size in pixels, which shadows the Dp parameter, so the
                // outline is scaled to the drawn area.
                val path = WorkspaceMarkDrawing.path(picture.outline, this.size.width, this.size.height)
                drawPath(path = path.asComposePath(), color = ink)
            }
    }
}
