package work.starlings.android.host

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.starlings.android.api.HostRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.TranscriptBatch
import work.starlings.contracts.TranscriptLanguage
import work.starlings.contracts.TranscriptSegment

/**
 * [HostTranscriber] on Android's own speech recognizer: while this device holds the host seat it
 * listens round after round, keeps each recognized utterance as a segment of the meeting's
 * transcript (timed from the meeting's start) and sends the kept segments when flushed or
 * finalized.
 */
class SpeechTranscriber(
    private val context: Context,
    private val client: StarlingsClient,
    private val speakerId: String,
    private val speakerName: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : HostTranscriber {
    private var recognizer: SpeechRecognizer? = null
    private var meetingId: String? = null
    private var startedAtMs = 0L
    private var heardAt = 0L

    /** Segments not sent yet, oldest first. */
    private val pending = mutableListOf<TranscriptSegment>()

    override suspend fun begin(room: String, meetingId: String, startedAtMs: Long) = withContext(Dispatchers.Main) {
        check(SpeechRecognizer.isRecognitionAvailable(context)) { "No speech recognizer on this device" }
        this@SpeechTranscriber.meetingId = meetingId
        this@SpeechTranscriber.startedAtMs = startedAtMs
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            listen(it)
        }
    }

    /** Sends what is left, then asks the server to finalize; a failed send doesn't hold that up. */
    override suspend fun requestFinalization(room: String, meetingId: String) {
        flush(room, meetingId)
        client.call(HostRoutes.finalize(room, meetingId))
    }

    override suspend fun flush(room: String, meetingId: String): Boolean {
        val batch = synchronized(pending) { pending.toList() }
        if (batch.isEmpty()) return true
        return try {
            client.call(HostRoutes.appendTranscript(room, meetingId, TranscriptBatch(batch)))
            synchronized(pending) { pending.removeAll(batch) }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    /** Stops listening; segments already kept stay for the next flush. */
    override suspend fun drain() = withContext(Dispatchers.Main) {
        recognizer?.destroy()
        recognizer = null
    }

    private fun listen(recognizer: SpeechRecognizer) {
        heardAt = clock()
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true),
        )
    }

    private val listener = object : RecognitionListener {
        override fun onBeginningOfSpeech() {
            heardAt = clock()
        }

        override fun onResults(results: Bundle?) {
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()
            val meeting = meetingId
            if (!text.isNullOrEmpty() && meeting != null) synchronized(pending) {
                pending += TranscriptSegment(
                    UUID.randomUUID().toString(), meeting, speakerId, speakerName,
                    TranscriptLanguage(Locale.getDefault().language),
                    heardAt - startedAtMs, clock() - startedAtMs, text, isFinal = true,
                )
            }
            recognizer?.let(::listen)
        }

        override fun onError(error: Int) {
            // A round that heard nothing ends this way; listening goes on. Any other error stops it.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                recognizer?.let(::listen)
            }
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
