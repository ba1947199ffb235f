/*
 * Opens a full-screen dialog over the editor and, while it stays in composition, binds the back
 * camera to an image analyzer that runs on its own thread. Each frame goes through KeepQR.decode,
 * and the first decoded text reaches onScan on the main thread. The effect that owns the camera
 * also tears it down: leaving composition cancels it, which unbinds the analysis and stops the
 * frame thread.
 */
package work.starlings.android.keep.ui

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkTopBar

/**
 * The live QR scanner over the editor: the back camera's frames go through [KeepQR] until one
 * holds a code, which [onScan] receives once.
 */
@Composable
internal fun KeepQRScanner(onClose: () -> Unit, onScan: (String) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The effect below is not restarted when onScan changes, so it reads the latest callback
    // through this state rather than the one captured at launch.
    val scan by rememberUpdatedState(onScan)
    // Keyed on the lifecycle owner, because the camera binding belongs to that owner; a new owner
    // tears down this binding and makes a fresh one.
    LaunchedEffect(owner) {
        val main = ContextCompat.getMainExecutor(context)
        // Frames are analysed on this single worker thread, off the main thread, one at a time.
        val frames = Executors.newSingleThreadExecutor()
        // Read and written only in tasks posted to the main executor, so it needs no locking.
        // Several frames may decode before the first post runs, and this flag still lets onScan
        // fire just once.
        var found = false
        val analysis = ImageAnalysis.Builder().build()
        // Using the image closes the frame once decoding returns, which ImageAnalysis needs before
        // it will deliver the next one.
        analysis.setAnalyzer(frames) { image ->
            val text = image.use { KeepQR.decode(it) }
            // The result hops to the main thread before onScan is called, because the caller
            // updates UI state.
            if (text != null) main.execute { if (!found) { found = true; scan(text) } }
        }
        try {
            // Suspends until the process-wide camera provider is ready; a failure here falls into
            // the catch-all below.
            val provider = ProcessCameraProvider.awaitInstance(context)
            try {
                // Only the analysis use case is bound, with no preview. The camera feeds the
                // decoder, but nothing draws its picture, so the box below stays black.
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
                // Holds the binding until the effect is cancelled, which happens when the dialog
                // leaves composition or the owner changes.
                awaitCancellation()
            } finally {
                provider.unbind(analysis)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the catch-all below does not swallow the effect's
            // normal way of ending.
            throw e
        } catch (_: Exception) {
            // No camera to bind (none set up or none found): the frame stays dark until closed.
        } finally {
            // Runs on every exit path, so no frame reaches the analyzer after this point and the
            // worker thread is released.
            analysis.clearAnalyzer()
            frames.shutdown()
        }
    }
    // Platform default width is turned off so the dialog can fill the whole screen rather than a
    // centred card.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Starlings.colors.canvas)) {
            WorkTopBar(stringResource(R.string.keep_scan_title), close = stringResource(R.string.close), onClose = onClose)
            // The frame to hold the code in, over the camera's dark view.
            Box(Modifier.fillMaxSize().background(Color.Black).padding(32.dp), contentAlignment = Alignment.Center) {
                // A fixed 240 dp outline that shows where to hold the code; it does not crop or
                // limit what the analyzer reads.
                Box(Modifier.size(240.dp).border(2.dp, Color.White, RoundedCornerShape(16.dp)))
            }
        }
    }
}
