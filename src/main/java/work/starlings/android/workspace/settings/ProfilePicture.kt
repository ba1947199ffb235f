package work.starlings.android.workspace.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri

import java.io.ByteArrayOutputStream

/**
 * Shapes the owner's picked profile picture into a small square JPEG.
 */
object ProfilePicture {
    /** The square edge of the produced picture, in pixels. */
    const val EDGE = 256 * 2

    /** The JPEG quality the picture is recompressed at. */
    const val JPEG_QUALITY = 86

    /** The largest square that fits the source, centred: `Triple(left, top, edge)`. */
    fun square(
        width: Int,
        height: Int,
    ): Triple<Int, Int, Int> {
        val edge = minOf(width, height)
        return Triple((width - edge) / 2, (height - edge) / 2, edge)
    }

    /**
     * The bytes of a centre-cropped, resized, recompressed square JPEG — null when the picked item
     * does not decode as an image.
     */
    fun squareJpeg(
        context: Context,
        uri: Uri,
    ): ByteArray? =
        runCatching {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            val bitmap =
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    // Decode already down-sampled close to the target, so a huge pick never
                    // materialises a full-size bitmap before the crop.
                    val shorter = minOf(info.size.width, info.size.height)
                    if (shorter > 1024) {
                        val scale = 1024.0 / shorter
                        decoder.setTargetSize(
                            (info.size.width * scale).toInt().coerceAtLeast(1),
                            (info.size.height * scale).toInt().coerceAtLeast(1),
                        )
                    }
                }
            val (left, top, edge) = square(bitmap.width, bitmap.height)
            val cropped = Bitmap.createBitmap(bitmap, left, top, edge, edge)
            val resized = Bitmap.createScaledBitmap(cropped, EDGE, EDGE, true)
            ByteArrayOutputStream().use { out ->
                resized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                out.toByteArray()
            }
        }.getOrNull()
}
