/*
 * Wires camera frames into a virtual-background processor and turns a chosen effect into the
 * processor's settings and background bitmap. A single low-resolution analysis use case is shared.
 * supported decides at construction whether the camera provider is registered, and makeProcessor
 * attaches a new processor's analyzer to that use case. apply switches the processor according to
 * the effect and a bitmap from plate, and release disables and disposes the processor.
 */
package work.starlings.android.background

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.lifecycle.ProcessLifecycleOwner
import io.livekit.android.room.Room
import io.livekit.android.room.track.video.CameraCapturerUtils
import io.livekit.android.track.processing.video.VirtualBackgroundVideoProcessor
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import livekit.org.webrtc.CameraXHelper

class BackgroundEffects(context: Context) {
    private val app = context.applicationContext
    private val analysisThread = Executors.newSingleThreadExecutor { Thread(it, "background-segmentation") }

    /**
     * Frames are requested near 256 by 256 and only the latest is kept, so slow segmentation skips
     * frames instead of queueing them.
     */
    private val analysis =
        ImageAnalysis.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(ResolutionStrategy(Size(256, 256), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                    .build(),
            )
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

    /**
     * Computed once at construction; an exception from isSupported counts as unsupported, and the
     * provider is registered only when supported.
     */
    val supported: Boolean =
        CameraXHelper.createCameraProvider(ProcessLifecycleOwner.get(), arrayOf<UseCase>(analysis)).let { provider ->
            runCatching { provider.isSupported(app) }.getOrDefault(false).also { supported ->
                if (supported) CameraCapturerUtils.registerCameraProvider(provider)
            }
        }

    fun makeProcessor(room: Room): VirtualBackgroundVideoProcessor? {
        if (!supported) return null
        val processor = VirtualBackgroundVideoProcessor(room.lkObjects.eglBase, Dispatchers.Default)
        // Starts disabled so nothing changes until apply picks an effect; each call points the
        // shared analysis at this processor's analyzer.
        processor.enabled = false
        analysis.setAnalyzer(analysisThread, processor.imageAnalyzer)
        return processor
    }

    fun release(processor: VirtualBackgroundVideoProcessor?) {
        val active = processor ?: return
        active.enabled = false
        // Errors from dispose are swallowed so release always completes.
        runCatching { active.dispose() }
    }

    fun apply(processor: VirtualBackgroundVideoProcessor?, effect: BackgroundEffect, plate: Bitmap?) {
        val active = processor ?: return
        when (effect) {
            BackgroundEffect.None -> active.enabled = false
            BackgroundEffect.Blur -> {
                active.backgroundImage = null
                active.enabled = true
            }
            else -> {
                active.backgroundImage = plate
                // With no plate the image effects stay off rather than showing an empty
                // background.
                active.enabled = plate != null
            }
        }
    }

    fun plate(effect: BackgroundEffect, workspace: WorkspaceBackgrounds, custom: CustomBackgroundStore): Bitmap? =
        when (effect) {
            BackgroundEffect.None, BackgroundEffect.Blur -> null
            BackgroundEffect.CustomImage -> custom.load()
            BackgroundEffect.WorkspaceImage -> workspace.image
            is BackgroundEffect.Generated -> {
                // Long side is 960 px, short side keeps the screen's aspect ratio.
                val metrics = app.resources.displayMetrics
                val target = 960.0 * minOf(metrics.widthPixels, metrics.heightPixels)
                // On a 1080 by 2340 screen, target is 1036800 and scale rounds 443.08 to 443,
                // giving a 443 by 960 portrait bitmap; maxOf(1, ...) avoids dividing by zero.
                val scale = (target / maxOf(1, maxOf(metrics.widthPixels, metrics.heightPixels))).roundToInt()
                val portrait = metrics.heightPixels >= metrics.widthPixels
                BackgroundGalleryRenderer.bitmap(
                    choice = effect.choice,
                    pair = workspace.tonePair(effect.choice.tone),
                    seed = Random.nextInt(),
                    width = if (portrait) scale else 960,
                    height = if (portrait) 960 else scale,
                )
            }
        }
}
