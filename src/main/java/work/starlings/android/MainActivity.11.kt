package work.starlings.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.livekit.android.room.track.CameraPosition
import work.starlings.android.ui.DeviceChooser
import work.starlings.android.ui.MenuHeader
import work.starlings.android.ui.StarlingsType

@Composable
fun MicrophoneChooser(call: CallSession, height: Dp, modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below STARTED.
    val state = call.ui.collectAsStateWithLifecycle()
    val label = stringResource(R.string.entry_microphone)
    DeviceChooser(stringResource(R.string.device_options, label), height, modifier) { close ->
        val current = state.value.audioDevices
        // With no devices, show a single disabled entry instead of the list.
        if (current.isEmpty()) DropdownMenuItem(
            text = { Text(stringResource(R.string.no_audio_devices), style = StarlingsType.body) },
            onClick = close,
            enabled = false,
        )
        else {
            MenuHeader(label)
            for (device in state.value.audioDevices) {
                // Keyed on call, device and close, so the click handler is rebuilt only when one
                // of them changes. Choosing a device also closes the menu.
                val select = remember(call, device, close) {
                    { call.selectAudio(device); close() }
                }
                // The check mark appears only on the entry equal to the current audioDevice. Its
                // content description is null because the entry text already names the device.
                DropdownMenuItem(
                    text = { Text(device.name, style = StarlingsType.body) },
                    onClick = select,
                    trailingIcon = {
                        if (device == state.value.audioDevice) Icon(Icons.Filled.Check, null)
                    },
                )
            }
        }
    }
}

@Composable
fun CameraChooser(call: CallSession, height: Dp, modifier: Modifier = Modifier) {
    val camera = call.cameraPosition.collectAsStateWithLifecycle()
    val label = stringResource(R.string.entry_camera)
    DeviceChooser(stringResource(R.string.device_options, label), height, modifier) { close ->
        MenuHeader(label)
        // Always offers exactly the front and back entries, whatever cameras the device has.
        for ((position, text) in listOf(CameraPosition.FRONT to R.string.device_front_camera,
            CameraPosition.BACK to R.string.device_back_camera)) {
            val select = remember(call, position, close) {
                { call.selectCamera(position); close() }
            }
            DropdownMenuItem(
                text = { Text(stringResource(text), style = StarlingsType.body) },
                onClick = select,
                trailingIcon = {
                    if (position == camera.value) Icon(Icons.Filled.Check, null)
                },
            )
        }
    }
}
