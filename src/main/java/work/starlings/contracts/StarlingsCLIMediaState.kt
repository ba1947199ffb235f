/*
 * Holds a snapshot of media toggles and selected device ids, which kotlinx.serialization maps to
 * snake_case keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four toggles have no defaults, so decoding fails without them; each device id defaults to
 * null, so input lacking it still decodes.
 */
@Serializable
data class StarlingsCLIMediaState(
    @SerialName("microphone_enabled") val microphoneEnabled: Boolean,
    @SerialName("camera_enabled") val cameraEnabled: Boolean,
    @SerialName("screen_share_enabled") val screenShareEnabled: Boolean,
    @SerialName("background_blur_enabled") val backgroundBlurEnabled: Boolean,
    @SerialName("selected_camera_id") val selectedCameraId: String? = null,
    @SerialName("selected_microphone_id") val selectedMicrophoneId: String? = null,
    @SerialName("selected_speaker_id") val selectedSpeakerId: String? = null,
)
