/*
 * Stand-in for the device's microphone recorder, which no Robolectric device has: Robolectric's
 * MediaRecorder shadow, which also opens the output file at prepare() as the platform does and, at
 * stop(), writes the take into it: an MPEG-4 audio file (its type box and its media data) holding
 * what this microphone hears, silence (the host has no sound), for as long as the take ran at the
 * encoder's bit rate. Used with @Config(shadows = [Microphone::class]).
 */
package work.starlings.stubs.device

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    private var output: File? = null
    private var startedAt = 0L

    @Implementation
    protected fun setOutputFile(file: File) {
        output = file
    }

    @Implementation
    override fun prepare() {
        super.prepare()
        output?.createNewFile()
    }

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val silence = ByteArray((audioEncodingBitRate / 8 * (SystemClock.uptimeMillis() - startedAt) / 1000).toInt())
        output?.writeBytes(box("ftyp", "M4A ".toByteArray() + ByteArray(4) + "M4A mp42isom".toByteArray()) + box("mdat", silence))
    }

    /** An MPEG-4 box: its size, its type and its content. */
    private fun box(type: String, content: ByteArray) = ByteBuffer.allocate(8 + content.size).putInt(8 + content.size).put(type.toByteArray()).put(content).array()
}
