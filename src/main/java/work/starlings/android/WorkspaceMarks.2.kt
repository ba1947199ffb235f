package work.starlings.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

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
