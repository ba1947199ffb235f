package work.starlings.android.workspace.team

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The files the camera and the recorder write into, shared through the app's file provider. */
object CaptureFiles {
    /** A fresh, empty file in the cache's captures folder, ending in [ext]. */
    fun create(context: Context, ext: String): File =
        File(File(context.cacheDir, "captures").apply { mkdirs() }, "${UUID.randomUUID()}.$ext")

    /** The content URI another app writes the capture through. */
    fun uri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    /** The capture's bytes, and the file gone; null when it is empty, missing or over 25 MiB. */
    suspend fun take(file: File): ByteArray? = withContext(Dispatchers.IO) {
        try {
            file.takeIf { it.length() in 1..TeamMedia.ATTACHMENT_MAX_BYTES }?.readBytes()
        } finally {
            file.delete()
        }
    }
}
