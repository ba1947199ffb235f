/*
 * Stand-in for the device's microphone recorder, which no Robolectric device has: Robolectric's
 * MediaRecorder shadow, which also opens the output file at prepare() as the platform does, so a
 * take can be written into it. Used with @Config(shadows = [Microphone::class]).
 */
package work.starlings.stubs.device

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    private var output: File? = null

    @Implementation
    protected fun setOutputFile(file: File) {
        output = file
    }

    @Implementation
    override fun prepare() {
        super.prepare()
        output?.createNewFile()
    }
}
