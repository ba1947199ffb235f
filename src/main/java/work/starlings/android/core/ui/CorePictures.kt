package work.starlings.android.core.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import work.starlings.android.core.CoreFields

/**
 * Fetches images off the UI thread. Finished bitmaps stay in a small memory cache and, when
 * [directory] is set, on disk, so repeats are not re-downloaded.
 */
object CorePictures {
    /**
     * No sizeOf override, so the limit counts entries: up to 300 bitmaps of any size.
     */
    private val memory = LruCache<String, ImageBitmap>(300)
    private val http = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    /** Where finished images are also kept on disk; `null` keeps them in memory only. */
    @Volatile
    var directory: File? = null

    /**
     * 2 MiB (2 × 1024 × 1024), the cap for both disk files and response bodies.
     */
    private const val MAX_BYTES = 2_097_152L

    /** The decoded image if it is already in memory, so a composition that re-runs paints instantly. */
    fun cached(url: String): ImageBitmap? = memory[url]

    /** Disk cache file name for [url]: hex SHA-256, filesystem-safe on every platform. */
    fun key(url: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * The decoded image, or `null` when it is not available — an insecure URL, no network, a failed
     * response or one larger than [MAX_BYTES]. Runs the fetch and the decode off the main thread,
     * then serves repeats from memory.
     */
    suspend fun load(url: String): ImageBitmap? {
        // Checked before the memory lookup, so a rejected URL returns null without touching either
        // cache.
        if (!CoreFields.secureImage(url)) return null
        memory[url]?.let { return it }
        val diskFile = directory?.let { File(it, key(url)) }
        val bitmap = withContext(Dispatchers.IO) {
            // An empty or oversized disk file, or one that fails to read or decode, falls through
            // to the network.
            diskFile?.takeIf { it.isFile && it.length() in 1..MAX_BYTES }?.let {
                runCatching { it.readBytes() }.getOrNull()?.let(::decode)
            } ?: runCatching {
                http.newCall(Request.Builder().url(url.trim()).build()).execute().use { response ->
                    val body = response.body ?: return@withContext null
                    // contentLength() is -1 when unknown, so such bodies pass here and are
                    // measured by buffering below.
                    if (!response.isSuccessful || body.contentLength() > MAX_BYTES) return@withContext null
                    val source = body.source()
                    // Buffer one byte past the limit to detect bodies that are too large.
                    source.request(MAX_BYTES + 1)
                    if (source.buffer.size > MAX_BYTES) return@withContext null
                    val bytes = source.buffer.readByteArray()
                    // Only bytes that decode are written to disk.
                    decode(bytes)?.also { diskFile?.let { file -> keep(file, bytes) } }
                }
            }.getOrNull()
        } ?: return null
        // Failures return before this, so they are never cached and are retried on the next call.
        memory.put(url, bitmap)
        return bitmap
    }

    private fun decode(bytes: ByteArray) =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

    /** Write-then-rename, so a half-written file is never served back as a corrupt image. */
    private fun keep(file: File, bytes: ByteArray) {
        runCatching {
            file.parentFile?.mkdirs()
            val staging = File(file.parentFile, "${file.name}.tmp")
            staging.writeBytes(bytes)
            // A failed rename drops the staging file rather than leaving it behind.
            if (!staging.renameTo(file)) staging.delete()
        }
    }

    /** Forget every fetched image, in memory and on disk. */
    fun clear() {
        memory.evictAll()
        runCatching { directory?.listFiles()?.forEach { it.delete() } }
    }
}
