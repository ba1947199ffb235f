/*
 * Stand-in for the device's bitmap decoder's type sniffing: Robolectric 4.18.1's legacy `BitmapFactory` reads an
 * image's size from its bytes but leaves `outMimeType` null. This names the type the same bytes are read as (by
 * javax.imageio), as the device does. Used with @Config(shadows = [TypedBitmapFactory::class]).
 */
package work.starlings.stubs.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBitmapFactory

@Implements(BitmapFactory::class)
class TypedBitmapFactory : ShadowBitmapFactory() {
    companion object {
        @JvmStatic @Implementation(methodName = "decodeByteArray")
        fun decodeTypedByteArray(data: ByteArray, offset: Int, length: Int, opts: BitmapFactory.Options?): Bitmap? {
            val bitmap = ShadowBitmapFactory.decodeByteArray(data, offset, length, opts)
            if (opts != null && opts.outMimeType == null) {
                val stream = ImageIO.createImageInputStream(data.inputStream(offset, length))
                opts.outMimeType = ImageIO.getImageReaders(stream).asSequence().firstOrNull()?.originatingProvider?.mimeTypes?.firstOrNull()
            }
            return bitmap
        }
    }
}
