package work.starlings.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.MediaButton
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.GatheringDots
import work.starlings.android.ui.GatheringDotsView
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsSize
import work.starlings.android.ui.StarlingsSpacing
import work.starlings.android.ui.StarlingsType

// The Prejoin screen shows the camera preview, the mic and camera toggles,
// the flip button and the action buttons before joining a call.
@Composable
private fun Prejoin(
    session: CallSession,
    micOn: Boolean,
    cameraOn: Boolean,
    errorRes: Int?,
    onMic: () -> Unit,
    onCamera: () -> Unit,
    onSettings: () -> Unit,
    onAsk: () -> Unit,
    onBack: () -> Unit,
) {
    val colours = Starlings.colors
    // Collection pauses while the lifecycle is below STARTED, so the preview stops updating in the
    // background.
    val previewTrack by session.preview.collectAsStateWithLifecycle()
    val room = session.previewRenderRoom
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(StarlingsSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.stack),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.prejoin_title),
            color = colours.primary,
            style = StarlingsType.largeTitle,
            modifier = Modifier.fillMaxWidth(),
        )
        // The camera preview, a video surface showing the local track, or a placeholder when off
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 10f)
                .clip(RoundedCornerShape(StarlingsRadius.card))
                .background(
                    colours.elevated,
                    RoundedCornerShape(StarlingsRadius.card),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Preview needs all three: camera on, a track, and a room. If any is missing, the
            // placeholder shows instead.
            if (cameraOn && previewTrack != null && room != null) {
                // The string is read here because stringResource is composable and the semantics
                // lambda is not.
                val camera = stringResource(R.string.camera_preview)
                // previewTrack is a delegated local, so Kotlin cannot smart-cast it after the null
                // check. The non-null assertion repeats the check made just above.
                Box(
                    Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = camera },
                ) { Video(room, previewTrack!!) }
            } else {
                GatheringDotsView(
                    128.dp,
                    colours.secondary,
                    motion = GatheringDots.Motion.DRIFT,
                    label = stringResource(R.string.camera_off),
                )
            }
        }
        // Mic and camera toggles with their device choosers, and the flip button
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(StarlingsSpacing.fields),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The label names what a tap does, not the current state. With the mic on, it
                // reads as mute.
                MediaButton(
                    if (micOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                    stringResource(if (micOn) R.string.mute else R.string.unmute),
                    onClick = onMic,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The chooser is declared after the button in the same Box, so it draws over the
                // button's top-end corner and gets touches there first.
                MicrophoneChooser(session, StarlingsSize.mediaButton, modifier = Modifier.align(Alignment.TopEnd))
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // With the camera on, the label is camera_off, the action a tap performs.
                MediaButton(
                    if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    stringResource(if (cameraOn) R.string.camera_off else R.string.camera_on),
                    onClick = onCamera,
                    modifier = Modifier.fillMaxWidth(),
                )
                CameraChooser(session, StarlingsSize.mediaButton, modifier = Modifier.align(Alignment.TopEnd))
            }
            // With weight 1f on all three, the mic, camera and flip buttons split the row width
            // equally.
            MediaButton(
                Icons.Filled.Cameraswitch,
                stringResource(R.string.prejoin_flip),
                onClick = session::flipCamera,
                modifier = Modifier.weight(1f),
            )
        }
        // An error gets an error haptic, a message and a button to open Settings
        Haptic.ERROR.HapticWhenSet(errorRes)
        // The haptic call above sits outside this branch, so it is composed whether or not
        // errorRes is set.
        if (errorRes != null) {
            Text(
                stringResource(errorRes),
                color = colours.danger,
                style = StarlingsType.subheadline,
                modifier = Modifier.fillMaxWidth(),
            )
            BorderedButton(stringResource(R.string.open_settings), onSettings)
        }
        FilledButton(stringResource(R.string.entry_ask), onClick = onAsk, icon = Icons.Filled.Videocam)
        PlainButton(stringResource(R.string.back), onBack)
    }
}
