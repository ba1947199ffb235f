package work.starlings.android.workspace.work

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Camera/gallery input for issue images: reads the picked content URI's bytes and
 * display name into memory.
 */
object IssueImage {

    /** The upload size limit. */
    const val MAX_BYTES = 8 * 1024 * 1024

    /** The image types accepted for upload. */
    val allowedTypes = listOf("image/png", "image/jpeg", "image/webp")

    /**
     * Shown to the user as the failure message when the size check fails, before or after reading.
     */
    const val TOO_LARGE = "That image is too large: 8 MB is the limit."

    const val READ_FAILURE = "Couldn\u2019t read that file."

    /**
     * The content type the host is sent. Derived from the *filename* first, then
     * from what the picker reported if that is an allowed type, then PNG.
     */
    fun contentType(name: String, reported: String? = null): String {
        // Only the text after the last dot counts, case-folded: "IMG.JPG" gives "jpg"; a name with
        // no dot gives "" and no match.
        val byExtension = when (name.substringAfterLast('.', "").lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            else -> null
        }
        // A reported type outside allowedTypes is ignored, so the result is always one of the
        // three allowed types.
        return byExtension
            ?: reported?.lowercase()?.takeIf { it in allowedTypes }
            ?: "image/png"
    }

    /** The markdown image reference, with brackets stripped from the alt text. */
    fun markdown(name: String, url: String): String {
        // Brackets are removed so the alt text cannot end the link early.
        val alt = name.replace("[", "").replace("]", "")
        return "![$alt]($url)"
    }

    /** Appends the markdown to the body as its own paragraph. */
    fun appending(markdown: String, body: String): String =
        if (body.isEmpty()) markdown else "$body\n\n$markdown"

    /**
     * Read the picked content into memory, once. A failed metadata query leaves
     * the default name and an unknown size.
     */
    suspend fun read(context: Context, uri: Uri): Picked = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        var name = "image"
        var size = -1L
        // Query failures are swallowed, so a provider without metadata can still be read.
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(0)?.let { name = it }
                        // A null SIZE column leaves -1, which passes the early check.
                        if (!cursor.isNull(1)) size = cursor.getLong(1)
                    }
                }
        }
        // Rejects a known oversized file (over 8,388,608 bytes) before its bytes are loaded.
        if (size > MAX_BYTES) throw IllegalStateException(TOO_LARGE)
        // An exception and a null stream both end as READ_FAILURE.
        val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }
            .getOrNull()
            ?: throw IllegalStateException(READ_FAILURE)
        // Providers may report no size at all, so the bytes read are checked too.
        if (bytes.size > MAX_BYTES) throw IllegalStateException(TOO_LARGE)
        Picked(name, contentType(name, resolver.getType(uri)), bytes)
    }

    class Picked(val name: String, val contentType: String, val data: ByteArray)
}
