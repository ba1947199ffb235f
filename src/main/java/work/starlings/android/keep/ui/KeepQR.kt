package work.starlings.android.keep.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * Pull a QR code out of an image, with ZXing's decoder fed luminance by us.
 *
 * Three front ends:
 *
 * - [decode]([ImageProxy]) — a live camera frame.
 * - [decode]([Bitmap]) — a bitmap already in memory.
 * - [decode]([Context], [Uri]) — an image the user picked.
 */
object KeepQR {

    /**
     * Only QR codes are looked for.
     */
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        // Slower, but more thorough.
        DecodeHintType.TRY_HARDER to true
    )

    /**
     * Open a QR code out of an image the user picked.
     *
     * Decoded to at most [MAX_EDGE] pixels a side.
     */
    fun decode(context: Context, uri: Uri): String? {
        // Any failure to open or decode the image gives null rather than an exception.
        val bitmap = runCatching {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                // getPixels needs a software bitmap.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // Example: a 4000×3000 photo gives scale 0.512 and is decoded at 2048×1536.
                val longEdge = maxOf(info.size.width, info.size.height)
                if (longEdge > MAX_EDGE) {
                    val scale = MAX_EDGE.toDouble() / longEdge
                    decoder.setTargetSize(
                        (info.size.width * scale).toInt(),
                        (info.size.height * scale).toInt(),
                    )
                }
            }
        }.getOrNull() ?: return null
        return decode(bitmap)
    }

    fun decode(bitmap: Bitmap): String? {
        // Pixels are packed ARGB ints, and the stride equals the width.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return read(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
    }

    fun decode(image: ImageProxy): String? {
        // YUV_420_888: the Y plane is the luminance, whether the frame is
        // planar or semi-planar, which is what a luminance decoder wants.
        val plane = image.planes.firstOrNull() ?: return null
        val buffer = plane.buffer
        // This reads the plane's buffer from its current position to the end, which moves that
        // position.
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }

        val width = image.width
        val height = image.height
        // Rows are `rowStride` apart and the last one may be short; refuse a
        // buffer too small to hold the whole frame.
        if (bytes.size < plane.rowStride * (height - 1) + width) return null

        // rowStride is passed as the data width, so padding at the end of each row falls outside
        // the crop and is skipped.
        val source = PlanarYUVLuminanceSource(
            bytes,
            plane.rowStride,
            height,
            0,
            0,
            width,
            height,
            false,
        )
        return read(source)
    }

    private fun read(source: LuminanceSource): String? {
        val reader = MultiFormatReader().apply { setHints(KeepQR.hints) }
        return try {
            // ZXing's not-found, checksum and format exceptions all end up as null here.
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: Exception) {
            // No readable code in this image.
            null
        } finally {
            reader.reset()
        }
    }

    /**
     * This caps the pixel array at 2048·2048 ints, which is 16 MiB.
     */
    private const val MAX_EDGE = 2048
}
