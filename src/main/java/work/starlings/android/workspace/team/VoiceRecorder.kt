package work.starlings.android.workspace.team

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.IOException

/** Records one voice take at a time into an m4a capture file. */
internal class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    /** Elapsed-realtime stamp of when the latest take started; 0 before any. */
    var startedAt: Long = 0L
        private set

    val isRecording: Boolean get() = recorder != null

    /**
     * Starts a take. On failure the recorder is released, the file deleted and
     * the error rethrown.
     */
    @Throws(IOException::class)
    fun start() {
        // The file is created first so a failed setup below can delete it.
        val target = CaptureFiles.create(context, "m4a")
        val next = MediaRecorder(context)
        try {
            // MediaRecorder requires this order: source, then output format, then encoder and
            // settings, before prepare and start.
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioSamplingRate(44_100)
            next.setAudioChannels(1)
            next.setAudioEncodingBitRate(128_000)
            next.setOutputFile(target)
            next.prepare()
            next.start()
        } catch (failure: Exception) {
            // Clean up rather than keep a half-built recorder.
            next.release()
            target.delete()
            throw failure
        }
        // State is set only after a successful start, so isRecording stays false when start
        // throws.
        recorder = next
        file = target
        startedAt = SystemClock.elapsedRealtime()
    }

    /**
     * Stops the take and returns its bytes; null when nothing was recording or
     * the stop failed.
     */
    suspend fun stop(): ByteArray? {
        val running = recorder ?: return null
        val target = file
        // Fields are cleared before stopping, so a repeated stop or cancel finds nothing to do.
        recorder = null
        file = null
        // MediaRecorder.stop throws when no valid audio was captured, for example on a very short
        // take.
        val stopped = runCatching { running.stop() }.isSuccess
        running.release()
        if (target == null) return null
        if (!stopped) {
            // A failed stop leaves no usable file.
            target.delete()
            return null
        }
        return CaptureFiles.take(target)
    }

    /** Abandons the take without sending it. */
    fun cancel() {
        recorder?.let {
            // A stop failure is ignored here because the file is deleted anyway.
            runCatching { it.stop() }
            it.release()
        }
        recorder = null
        file?.delete()
        file = null
    }
}
