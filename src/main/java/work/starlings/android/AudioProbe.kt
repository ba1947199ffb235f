/*
 * Measures, for each attached audio track, how many PCM frames arrive per second and the longest
 * pause between deliveries. attach hangs a Tap sink on the track under the caller's key. The Tap's
 * onData callback adds up frames and the largest gap between callbacks in atomics. read turns
 * those into a rate over the time since the previous read and resets them, and detach removes the
 * sink.
 */
package work.starlings.android

import android.os.SystemClock
import io.livekit.android.room.track.AudioTrack
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import livekit.org.webrtc.AudioTrackSink

/**
 * Sink del audio en Raw PCM: mide frames y el peor hueco (audio congelado) de cada pista
 * de audio.
 */
class AudioProbe {
    private val taps = ConcurrentHashMap<String, Pair<AudioTrack, Tap>>()
    private var nextRemote = 1
    private var lastReadAt = SystemClock.elapsedRealtime()

    /** Instala el sink sobre una pista de audio ("r<n>" remoto, "local" micrófono). */
    fun attach(key: String, track: AudioTrack, local: Boolean) {
        if (taps.containsKey(key)) return
        // Remote labels count up as r1, r2 and so on and are never reused, so a track that is
        // detached and attached again gets a new label.
        val label = if (local) "local" else "r${nextRemote++}"
        val tap = Tap(label)
        track.addSink(tap)
        taps[key] = track to tap
    }

    fun detach(key: String) {
        taps.remove(key)?.let { (track, tap) -> track.removeSink(tap) }
    }

    fun detachExcept(keep: Set<String>) {
        // The filter copies the keys into a list first, so detach does not remove entries while
        // the key view is being walked.
        taps.keys.filter { it !in keep }.forEach(::detach)
    }

    fun detachAll() = taps.keys.toList().forEach(::detach)

    data class Reading(
        val label: String,
        val framesPerSecond: Long,
        val sampleRate: Int,
        val channels: Int,
        val maxGapMs: Long,
    )

    /** Una lectura por pista: resetea el contador de frames y el hueco máximo. */
    fun read(): List<Reading> {
        val now = SystemClock.elapsedRealtime()
        // The elapsed time is clamped to at least 1 ms to avoid dividing by zero. For example,
        // 120000 frames over 2500 ms gives 48000 frames per second.
        val dt = (now - lastReadAt).coerceAtLeast(1L) / 1000.0
        lastReadAt = now
        return taps.values.map { (_, tap) ->
            Reading(
                label = tap.label,
                framesPerSecond = (tap.frames.getAndSet(0L) / dt).toLong(),
                sampleRate = tap.sampleRate,
                channels = tap.channels,
                maxGapMs = tap.maxGap.getAndSet(0L),
            )
        }.sortedBy { it.label }
    }

    private class Tap(val label: String) : AudioTrackSink {
        val frames = AtomicLong()
        val lastAt = AtomicLong(0L)
        val maxGap = AtomicLong(0L)

        @Volatile var sampleRate: Int = 0

        @Volatile var channels: Int = 0

        override fun onData(
            audioData: ByteBuffer,
            bitsPerSample: Int,
            sampleRate: Int,
            numberOfChannels: Int,
            numberOfFrames: Int,
            absoluteCaptureTimestampMs: Long,
        ) {
            frames.addAndGet(numberOfFrames.toLong())
            this.sampleRate = sampleRate
            channels = numberOfChannels
            val now = SystemClock.elapsedRealtime()
            val prev = lastAt.getAndSet(now)
            // The first callback only records its time, so gaps are measured from the second
            // callback on. lastAt is not reset by read, so a gap can span two reads.
            if (prev != 0L) {
                val gap = now - prev
                maxGap.accumulateAndGet(gap) { a, b -> maxOf(a, b) }
            }
        }
    }
}
