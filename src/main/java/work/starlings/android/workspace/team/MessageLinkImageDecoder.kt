package work.starlings.android.workspace.team

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes a message-linked image's bytes into a bitmap, returning `null`
 * (not throwing) when the bytes are not a decodable image.
 */
internal suspend fun decodeMessageLinkImage(bytes: ByteArray): ImageBitmap? =
    runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
