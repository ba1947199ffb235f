package work.starlings.android

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * A workspace mark decoded either as a vector outline or as a bitmap.
 */
sealed interface WorkspaceMarkPicture {
    data class Vector(val outline: WorkspaceMarkVector.Outline) : WorkspaceMarkPicture
    data class Raster(val image: ImageBitmap) : WorkspaceMarkPicture

    companion object {
        /** An SVG that yields no outline falls back to bitmap decoding. */
        fun of(data: ByteArray): WorkspaceMarkPicture? {
            // BitmapFactory cannot decode SVG, so the vector path is tried first.
            if (WorkspaceMarkVector.isSvg(data)) {
                WorkspaceMarkVector.outline(data)?.let { return Vector(it) }
            }
            // decodeByteArray returns null for data it cannot decode. Either null or a thrown
            // error leaves no picture.
            val bitmap = runCatching { BitmapFactory.decodeByteArray(data, 0, data.size) }.getOrNull()
                ?: return null
            return Raster(bitmap.asImageBitmap())
        }
    }
}
