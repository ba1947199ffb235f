// Stand-in for io.livekit.android.audio.AudioSwitchHandler (io.livekit:livekit-android): routes call
// audio through the real com.twilio:audioswitch AudioSwitch while a room is connected.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import java.util.concurrent.CopyOnWriteArrayList

/** What a room starts when it connects and stops when it disconnects. */
interface AudioHandler {
    fun start()
    fun stop()
}

class AudioSwitchHandler(private val context: Context) : AudioHandler {
    private var audioSwitch: AudioSwitch? = null
    private val deviceListeners = CopyOnWriteArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()
    private val focusListeners = CopyOnWriteArrayList<AudioManager.OnAudioFocusChangeListener>()

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices.orEmpty()
    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

    override fun start() {
        if (audioSwitch != null) return
        val focus = AudioManager.OnAudioFocusChangeListener { change -> focusListeners.forEach { it.onAudioFocusChange(change) } }
        audioSwitch = AudioSwitch(context, null, false, focus).apply {
            start { devices, selected -> deviceListeners.forEach { it(devices, selected) } }
            activate()
        }
    }

    override fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }

    fun selectDevice(device: AudioDevice?) {
        audioSwitch?.selectDevice(device)
    }

    fun registerAudioDeviceChangeListener(listener: (audioDevices: List<AudioDevice>, selectedAudioDevice: AudioDevice?) -> Unit) {
        deviceListeners += listener
    }

    fun registerOnAudioFocusChangeListener(listener: AudioManager.OnAudioFocusChangeListener) {
        focusListeners += listener
    }

    fun unregisterOnAudioFocusChangeListener(listener: AudioManager.OnAudioFocusChangeListener) {
        focusListeners -= listener
    }
}
