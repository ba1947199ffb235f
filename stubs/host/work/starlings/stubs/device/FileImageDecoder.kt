/*
 * Stand-in for the device's image decoder for files: Robolectric 4.18.1 shadows `ImageDecoder`'s native entry
 * points only up to SDK 30, so on SDK 35 an image opened from a file or content URI
 * (`nCreate(FileDescriptor, long, boolean, Source)`) has no decoder. This reads the descriptor's bytes and hands
 * them to Robolectric's own byte-array path. Used with @Config(shadows = [FileImageDecoder::class]).
 */
package work.starlings.stubs.device

import android.graphics.ImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

@Implements(ImageDecoder::class, isInAndroidSdk = false, minSdk = 31)
class FileImageDecoder : ShadowImageDecoder() {
    companion object {
        @JvmStatic @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder {
            val input = FileInputStream(fd)
            val bytes = if (length >= 0) input.readNBytes(length.toInt()) else input.readAllBytes()
            return ShadowImageDecoder.nCreate(bytes, 0, bytes.size, preferAnimation, source)
        }
    }
}
