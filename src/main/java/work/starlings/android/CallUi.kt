package work.starlings.android

import com.twilio.audioswitch.AudioDevice

/** The in-call UI snapshot. */
data class CallUi(
    val tiles: List<Tile> = emptyList(),
    val micOn: Boolean = false,
    val cameraOn: Boolean = false,
    val audioDevices: List<AudioDevice> = emptyList(),
    val audioDevice: AudioDevice? = null,
    val reconnecting: Boolean = false,
    val audioTaken: Boolean = false,
    val handRaised: Boolean = false,
)
