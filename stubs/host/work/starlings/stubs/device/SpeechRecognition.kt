/*
 * Stand-in for the device's speech recognition service, the app Android's SpeechRecognizer binds, which
 * Robolectric's device has none of: it is registered as the recognizer, and what is said near the phone
 * ([hear]) is the result of the recognizer listening then, word for word (through Robolectric's
 * SpeechRecognizer shadow, which holds its listener). Install it with `SpeechRecognition.install(context)`.
 */
package work.starlings.stubs.device

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

object SpeechRecognition {
    fun install(context: Context) {
        val service = ComponentName(SpeechRecognition::class.java.packageName, SpeechRecognition::class.java.name)
        shadowOf(context.packageManager).addServiceIfNotPresent(service)
        shadowOf(context.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** The recognizer listening now hears [words]: one utterance, its result. */
    fun hear(words: String) {
        val listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }?.takeIf { !it.isDestroyed && it.lastRecognizerIntent != null }
            ?: error("nothing on the phone is listening")
        listening.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
    }
}
