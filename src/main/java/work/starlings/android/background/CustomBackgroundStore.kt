/*
 * Keeps one user-chosen background image as background.png in the app's private files directory.
 * save reads an image from a content Uri and rejects it early by MIME type or reported size. It
 * then decodes the image downscaled so its longer side is at most 1280 pixels, and writes it as
 * PNG through a temporary file that is renamed into place. Each problem surfaces as a Failure
 * subclass carrying a string resource for its message. hasImage, load and clear all act on that
 * single file.
 */
package work.starlings.android.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import work.starlings.android.R

class CustomBackgroundStore(context: Context) {
    /**
     * The application context is kept so the store does not hold on to an activity or other
     * short-lived context.
     */
    private val app = context.applicationContext
    private val file = File(app.filesDir, "background.png")

    val hasImage: Boolean get() = file.exists()

    /**
     * Returns null when no file exists; BitmapFactory also returns null for a file it cannot
     * decode.
     */
    fun load(): Bitmap? = if (file.exists()) BitmapFactory.decodeFile(file.path) else null

    fun clear() {
        file.delete()
    }

    fun save(uri: Uri) {
        val resolver = app.contentResolver
        val mime = resolver.getType(uri)
        // A null MIME type is let through and left to the decoder; only a known type outside
        // ALLOWED_TYPES is rejected.
        if (mime != null && mime !in ALLOWED_TYPES) throw Failure.Unreadable()
        // The size check is best effort: a missing cursor, an empty or null SIZE column, or any
        // query exception leaves size null and skips the 12 MiB (12,582,912 byte) limit.
        val size = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
            }
        }.getOrNull()
        if (size != null && size > MAX_BYTES) throw Failure.TooLarge()

        val bitmap = try {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                val width = info.size.width
                val height = info.size.height
                val largest = max(width, height)
                val limit = max(MAX_WIDTH, MAX_HEIGHT)
                // Only the longer side is compared, against the larger of the two limits. A
                // 4000x3000 photo scales by 0.32 to 1280x960, and a 720x1500 portrait scales by
                // about 0.853 to 614x1280; smaller images keep their size.
                if (largest > limit) {
                    val scale = limit.toDouble() / largest.toDouble()
                    decoder.setTargetSize(max(1, (width * scale).roundToInt()), max(1, (height * scale).roundToInt()))
                }
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } catch (e: Exception) {
            // Any decode failure, including one thrown inside the header callback, is reported as
            // Unreadable.
            throw Failure.Unreadable()
        }

        // Write to a temporary file first so a failed write never replaces the stored image.
        val partial = File(app.filesDir, "background.png.partial")
        // A compress that returns false or throws leaves ok false; on any failure, including a
        // failed rename, the partial file is deleted before CouldNotStore is thrown.
        val ok = runCatching {
            partial.outputStream().use { output -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, output) }
        }.getOrDefault(false)
        if (!ok || !partial.renameTo(file)) {
            partial.delete()
            throw Failure.CouldNotStore()
        }
    }

    /**
     * Each failure carries the string resource id of its user-facing message, so callers can show
     * it without matching on the subclass.
     */
    sealed class Failure(val messageRes: Int) : Exception() {
        class TooLarge : Failure(R.string.background_error_too_large)
        class Unreadable : Failure(R.string.background_error_unreadable)
        class CouldNotStore : Failure(R.string.background_error_store)
    }

    companion object {
        const val MAX_BYTES: Long = 12L * 1024L * 1024L
        const val MAX_WIDTH = 1280
        const val MAX_HEIGHT = 720
        val ALLOWED_TYPES = setOf("image/png", "image/jpeg", "image/heic", "image/heif", "image/webp")
    }
}
