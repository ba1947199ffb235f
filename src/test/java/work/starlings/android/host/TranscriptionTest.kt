/*
 * Checks SpeechTranscriber with Robolectric's speech recognizer shadow. A recognition service is
 * registered in the package manager and hosting starts with the transcriber. The test then feeds
 * results and errors into the latest recognizer and reads the segments that reached the seat.
 * Without a registered service, hosting still goes ahead, untranscribed.
 */
package work.starlings.android.host

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import work.starlings.android.call.until
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.roomSlug

/** The host's speech transcribed on the device with Android's speech recognizer. */
@RunWith(RobolectricTestRunner::class)
class TranscriptionTest {
    private val stand = HostStandIn()
    /**
     * me is the signed-in account loaded from the vault. Its email and name go to the transcriber,
     * and the name is expected on every segment.
     */
    private val me = stand.signed.vault.load()!!
    private val transcriber = SpeechTranscriber(stand.app, stand.signed.client, me.email, me.name)

    @After fun stop() = stand.close()

    private fun recognizerInstalled() {
        // Registering this component under the RecognitionService interface filter makes a
        // recognizer look installed to SpeechRecognizer.
        val service = ComponentName("org.example.speech", "org.example.speech.Recognizer")
        shadowOf(stand.app.packageManager).addServiceIfNotPresent(service)
        shadowOf(stand.app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * Looked up again on each call, so it follows whichever recognizer was created last.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Delivers one result round holding a single recognized phrase.
     */
    private fun hear(text: String) = recognizer().triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) },
    )

    @Test fun theHostIsTranscribedUntilTheMeetingEndsAndIsFinalized() {
        recognizerInstalled()
        val host = stand.hosting(stand.host(transcriber = transcriber))
        // Waits for transcription to start before speaking, so no phrase is fed to a recognizer
        // that isn't listening yet.
        until { host.state.value.transcribing }
        hear("Welcome everyone")
        // A round that heard nothing doesn't stop the listening.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        hear("Let us begin")
        val seat = stand.seat(host)
        host.end()
        // Both phrases are awaited after end(), and must arrive in the order they were heard.
        until { seat.transcript.size == 2 }
        assertEquals(listOf("Welcome everyone", "Let us begin"), seat.transcript.values.map { it.text })
        // Each segment carries the host's name and the seat's meeting id.
        assertTrue(seat.transcript.values.all { it.speakerName == me.name && it.meetingId == seat.meeting.id })
        // Ending the meeting also destroys the recognizer.
        until { recognizer().isDestroyed }
    }

    @Test fun handingTheSeatOverFlushesWhatWasHeardFirst() {
        recognizerInstalled()
        val colleague = ControlService.Owner("owner-sam", "sam@org.example", "Sam Starling")
        stand.control.members += colleague
        // Hosting a colleague's room, which leaving hands over rather than ends.
        val host = stand.hosting(stand.host(room = roomSlug(colleague), transcriber = transcriber))
        until { host.state.value.transcribing }
        hear("Over to you")
        val seat = stand.seat(host)
        host.end()
        until { host.state.value.phase == HostPhase.ENDED }
        // By the time hosting reaches ENDED, the phrase heard before leaving is already on the
        // seat.
        assertEquals(listOf("Over to you"), seat.transcript.values.map { it.text })
    }

    @Test fun withoutASpeechRecognizerHostingGoesOnUntranscribed() {
        // recognizerInstalled is not called here, so no recognition service exists.
        val host = stand.hosting(stand.host(transcriber = transcriber))
        assertFalse(host.state.value.transcribing)
        assertTrue(host.state.value.holdsHost)
    }
}
