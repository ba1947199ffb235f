/*
 * Provides three ways to capture media for a thread composer: a photo or a video through the
 * system camera, and a voice memo recorded in a bottom sheet. The photo and video helpers work the
 * same way. Each keeps a remembered pending file, passes it as a URI to the camera activity, then
 * clears it and reads it back when the result arrives, asking for CAMERA permission first when it
 * is not yet granted. The voice sheet starts recording as soon as it appears and updates an
 * elapsed-time display while it records. It then either turns the recording into a capture and
 * dismisses, or cancels when closed or disposed.
 */
package work.starlings.android.workspace.team

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import work.starlings.android.R
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * True when the device reports any camera, front or back, not only a rear one.
 */
internal fun hasCamera(context: Context): Boolean =
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

/**
 * Returns a lambda that callers run from a click; it checks CAMERA permission on each call, so a
 * permission revoked between calls is requested again before the camera opens.
 */
@Composable
internal fun rememberCameraCapture(
    onCapture: (ComposerCapture) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource only works during composition, while the permission
    // callback runs outside it.
    val cameraOff = stringResource(R.string.thread_camera_off)
    // Holds the target file between launch and result; a result that arrives while this is null is
    // ignored.
    val pendingFile = remember { mutableStateOf<File?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingFile.value ?: return@rememberLauncherForActivityResult
        // Cleared before the read so a later result cannot reuse the same file.
        pendingFile.value = null
        scope.launch {
            // take runs whether or not the camera reported success; the bytes become a capture
            // only when ok is true and take returned non-null.
            val bytes = CaptureFiles.take(file)
            if (ok && bytes != null) {
                // inJustDecodeBounds makes decodeByteArray fill outWidth and outHeight without
                // allocating pixels; if the bytes cannot be decoded the sizes are not positive, so
                // width and height are left null. For example, a 4032x3024 JPEG yields width 4032L
                // and height 3024L.
                val dimensions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, dimensions)
                val sized = dimensions.outWidth > 0 && dimensions.outHeight > 0
                onCapture(
                    ComposerCapture(
                        filename = "photo.jpg",
                        mimeType = "image/jpeg",
                        bytes = bytes,
                        width = if (sized) dimensions.outWidth.toLong() else null,
                        height = if (sized) dimensions.outHeight.toLong() else null,
                    ),
                )
            }
        }
    }
    // pendingFile must be set before launch so the result callback can find the file.
    fun open() {
        val file = CaptureFiles.create(context, "jpg")
        pendingFile.value = file
        camera.launch(CaptureFiles.uri(context, file))
    }
    // A granted request goes straight into open; a denial reports the localized camera-off text
    // through onError.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {	granted ->
        if (granted) open() else onError(cameraOff)
    }
    return {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == 	PackageManager.PERMISSION_GRANTED) {
            open()
        } else {
            permission.launch(Manifest.permission.CAMERA)
        }
    }
}

/**
 * Launches the system camera to record a clip and hands it to the composer.
 */
@Composable
internal fun rememberVideoCapture(
    onCapture: (ComposerCapture) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cameraOff = stringResource(R.string.thread_camera_off)
    val pendingFile = remember { mutableStateOf<File?>(null) }
    // Same null guard and clearing as the photo launcher, but it launches the RecordClip contract
    // on an mp4 file.
    val camera = rememberLauncherForActivityResult(RecordClip()) { ok ->
        val file = pendingFile.value ?: return@rememberLauncherForActivityResult
        pendingFile.value = null
        scope.launch {
            val bytes = CaptureFiles.take(file)
            // CameraClip.capture builds the composer value from the clip bytes; a failed or empty
            // result is dropped without calling onError.
            if (ok && bytes != null) onCapture(CameraClip.capture(bytes))
        }
    }
    fun open() {
        val file = CaptureFiles.create(context, "mp4")
        pendingFile.value = file
        camera.launch(CaptureFiles.uri(context, file))
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { 	granted ->
        if (granted) open() else onError(cameraOff)
    }
    return {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == 	PackageManager.PERMISSION_GRANTED) {
            open()
        } else {
            permission.launch(Manifest.permission.CAMERA)
        }
    }
}

/**
 * Bottom sheet that records a voice memo from the moment it opens; tapping the round button stops
 * the recording and hands an m4a capture to onCapture, while closing cancels it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VoiceMemoSheet(
    onCapture: (ComposerCapture) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Uses the application context so the recorder does not keep a reference to the activity;
    // remember keeps one recorder for the sheet's lifetime.
    val recorder = remember { VoiceRecorder(context.applicationContext) }
    val isRecording = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    HapticWhenSet(Haptic.ERROR, error.value)
    val elapsed = remember { mutableLongStateOf(0L) }
    val microphone = stringResource(R.string.thread_microphone_off)
    val recordingFailed = stringResource(R.string.thread_recording_failed)
    // Clears any earlier error first; elapsed and isRecording change only after recorder.start
    // returns, so if start throws the UI stays idle and shows the failure text.
    fun begin() {
        error.value = null
        try {
            recorder.start()
            elapsed.longValue = 0L
            isRecording.value = true
            Haptic.TOGGLE.play(view)
        } catch (_: Exception) {
            error.value = recordingFailed
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { 	granted ->
        if (granted) begin() else error.value = microphone
    }
    // Does nothing while already recording, so repeated taps or the launch effect cannot start a
    // second recording.
    fun start() =
        if (isRecording.value) {
            Unit
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            begin()
        } else {
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    // Cancels the recording and dismisses the sheet.
    fun close() {
        // The recorder is cancelled before onDismiss so no recording is left running once the
        // sheet goes away.
        recorder.cancel()
        isRecording.value = false
        onDismiss()
    }
    fun finish() {
        // Set false before stop so the ticker loop ends and the button switches back at once; stop
        // runs in a coroutine.
        isRecording.value = false
        Haptic.DESTRUCTIVE.play(view)
        scope.launch {
            val bytes = recorder.stop()
            // On a null result the sheet stays open with the error, and the user can tap record
            // again.
            if (bytes == null) {
                error.value = recordingFailed
                return@launch
            }
            onCapture(ComposerCapture("voice.m4a", "audio/mp4", bytes))
            onDismiss()
        }
    }

    // Starts recording, or the permission request, on first composition.
    LaunchedEffect(Unit) { start() }
    val recordingState = isRecording.value
    // Keyed on recordingState so the effect restarts when recording begins; the loop reads
    // isRecording.value on each pass and exits within about 250 ms after finish or close clears
    // it.
    LaunchedEffect(recordingState) {
        while (isRecording.value) {
            // Measured from recorder.startedAt against elapsedRealtime rather than by adding up
            // delays, so the display does not drift when ticks run late.
            elapsed.longValue = SystemClock.elapsedRealtime() - recorder.startedAt
            delay(250L)
        }
    }
    // Cancels when the sheet leaves composition, which covers exits that go through neither close
    // nor finish.
    DisposableEffect(Unit) { onDispose { recorder.cancel() } }

    // confirmValueChange reads recorder.isRecording directly rather than the Compose state.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        // While recording, the sheet can't be swiped away; only the close
        // button ends the capture.
        confirmValueChange = { it != SheetValue.Hidden || !recorder.isRecording },
    )

    // Outside taps and back presses are ignored while recording; once idle they cancel and dismiss
    // through close.
    ModalBottomSheet(
        onDismissRequest = { if (!recorder.isRecording) close() },
        sheetState = sheetState,
        containerColor = colors.canvas,
    ) {
        SheetHeader(
            title = stringResource(R.string.thread_voice_message),
            closeLabel = stringResource(R.string.close),
            onClose = ::close,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        )		{
            // Whole seconds split into minutes and seconds; for example, 75,400 ms gives 75 s,
            // shown as "1:15".
            val seconds = elapsed.longValue / 1000
            Text(
                "%d:%02d".format(seconds / 60, seconds % 60),
            color = colors.primary,
    style = StarlingsType.body
        .copy(
        fontSize = 44.sp,
        fontWeight = FontWeight.Light,
        fontFeatureSettings = "tnum",
    ),
            )
            // The same label becomes the button's accessibility description below.
            val label = stringResource(
                if (isRecording.value) R.string.thread_stop else R.string.thread_record,
            )
            // A tap stops and submits the recording while it runs, and starts a new one otherwise;
            // clearAndSetSemantics replaces the child semantics, so screen readers announce only
            // the label as a button and skip the icon.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(
                        if (isRecording.value) {
                            colors.danger
                        } 	else {
                            colors.accent
                        },
                        CircleShape)
                    .clickable(
                        role = Role.Button,
                    ) { if (isRecording.value) {
                        finish()
                    } 	else {
                        start()
                    } }
                    .clearAndSetSemantics {
                        contentDescription = label
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (isRecording.value) Icons.Filled.Stop else Icons.Filled.Mic,
                    contentDescription = null,
                    tint = colors.accentInk,
                    modifier = Modifier.size(32.dp),
                )
            }
            // Shows permission-denied or failure text under the button until the next begin clears
            // it.
            error.value?.let {
                Text(
                    it,
                    color = colors.danger,
            style = StarlingsType.footnote,
                )
            }
        }
    }
}
