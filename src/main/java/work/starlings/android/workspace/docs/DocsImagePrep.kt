package work.starlings.android.workspace.docs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Resizes and re-encodes an opened image before it is staged for upload.
 *
 * [BitmapFactory] reports the pixel size and MIME type from the bytes with
 * `inJustDecodeBounds`, and [ImageDecoder] decodes straight to the target size.
 *
 * `plan` and `fit` are the size arithmetic and need no device; only the encode
 * itself does.
 */
object DocsImagePrep {
    /** A staged image, ready to upload. */
    class Prepared(
        val data: ByteArray,
        val contentType: String,
    )

    /** Why an image could not be staged. */
    class Failure(
        message: String,
    ) : Exception(message) {
        companion object {
            const val UNREADABLE = "That file is not an image."
            const val TOO_LARGE = "That image is too large."
        }
    }

    /**
     * What to do with the image, worked out before any decoding.
     *
     * Dimensions are read by the decoder's bounds pass, so a small JPEG or PNG
     * is kept byte-for-byte — no resample, no re-encode. Anything else falls to
     * JPEG. A re-encode also strips EXIF, and GPS with it.
     */
    sealed interface Plan {
        /** Within both caps: upload `data` untouched as [contentType]. */
        data class Keep(
            val contentType: String,
        ) : Plan

        /** Too large, or not a kept format: encode [width] x [height] JPEG. */
        data class Jpeg(
            val width: Int,
            val height: Int,
        ) : Plan
    }

    // Formats kept as-is, keyed by lowercase MIME type.
    private val passthrough = mapOf("image/png" to "image/png", "image/jpeg" to "image/jpeg")

    /**
     * Caps the longest edge, not the pixel count.
     */
    const val MAX_PIXELS = 2560
    /**
     * 10 MiB, the same per-file cap checked again after re-encoding.
     */
    const val MAX_BYTES = 10_485_760
    /**
     * JPEG quality on Bitmap.compress's 0–100 scale.
     */
    const val JPEG_QUALITY = 85

    // Upper bound on input size: 40 MiB.
    const val MAX_INPUT_BYTES = 40 * 1_048_576

    /**
     * Decides how an image of [width]x[height] pixels and [byteCount] bytes of
     * [mimeType] should be staged, or null when [mimeType] is no image at all.
     */
    fun plan(
        mimeType: String?,
        width: Int,
        height: Int,
        byteCount: Int,
    ): Plan? {
        // An undecodable buffer leaves outMimeType null and the bounds at -1, so it maps to
        // UNREADABLE here.
        if (mimeType == null || width <= 0 || height <= 0) return null
        // The lookup is case-insensitive; any type outside the map is re-encoded, even when small.
        val stored = passthrough[mimeType.lowercase()]
        // Both caps must hold. A 3000x2000 PNG of 1 MB still becomes JPEG.
        val fitsCaps = maxOf(width, height) <= MAX_PIXELS && byteCount <= MAX_BYTES
        return if (stored != null && fitsCaps) {
            Plan.Keep(stored)
        } else {
            val (w, h) = fit(width, height)
            Plan.Jpeg(w, h)
        }
    }

    /**
     * The dimensions an image of [width]x[height] should be scaled to so its
     * longest edge is at most [MAX_PIXELS], never upscaled. The aspect ratio is
     * preserved and neither axis reaches zero.
     */
    fun fit(
        width: Int,
        height: Int,
    ): Pair<Int, Int> {
        val longest = maxOf(width, height)
        if (longest <= MAX_PIXELS) return width to height
        // Example: 4000x3000 gives scale 0.64, so the result is 2560x1920.
        val scale = MAX_PIXELS.toDouble() / longest
        // A 10000x1 strip scales its short side to 0.256, which rounds to 0, so it is clamped to
        // 1.
        return maxOf(1, (width * scale).roundToInt()) to maxOf(1, (height * scale).roundToInt())
    }

    /**
     * Stages [data], keeping it untouched when it is already a small JPEG or PNG
     * and otherwise downsampling and re-encoding to JPEG.
     *
     * @throws Failure when the bytes are not a decodable image, or the
     * re-encoded image is still over [MAX_BYTES].
     */
    fun prepare(data: ByteArray): Prepared {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds pass allocates no pixels. Its results are read from `bounds`, not from the
        // return value.
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)

        return when (val planned = plan(bounds.outMimeType, bounds.outWidth, bounds.outHeight, data.size)) {
            null -> throw Failure(Failure.UNREADABLE)
            is Plan.Keep -> Prepared(data, planned.contentType)
            is Plan.Jpeg -> {
                val bitmap =
                    try {
                        // The size is recomputed from the decoder's own header info, so the target
                        // matches what it will decode.
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(data))) { decoder, info, _ ->
                            val (w, h) = fit(info.size.width, info.size.height)
                            decoder.setTargetSize(w, h)
                            // Software allocation, so the result can be compressed
                            // and recycled directly.
                            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                        }
                    } catch (e: Exception) {
                        throw Failure(Failure.UNREADABLE)
                    }

                val out = ByteArrayOutputStream()
                val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                // Recycled before the result check, so the pixels are freed on the failure path
                // too.
                bitmap.recycle()
                if (!compressed) throw Failure(Failure.UNREADABLE)
                // The re-encoded file must still fit the per-file cap.
                if (out.size() > MAX_BYTES) throw Failure(Failure.TOO_LARGE)
                Prepared(out.toByteArray(), "image/jpeg")
            }
        }
    }
}
