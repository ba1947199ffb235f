/*
 * Stand-in for the device's camera, which no Robolectric device has, and for CameraX's camera implementation
 * (camera-camera2 on a device, not in this build), through which the app's CameraX reaches it: a shadow of the
 * package manager that reports a back camera from the device's start (FEATURE_CAMERA_ANY, FEATURE_CAMERA: what the
 * app and its call library ask), and CameraX configured with it. While use cases are attached, the camera streams
 * what its lens sees, [Camera.view] (a picture held up to it, centred; black around it, or all black with none), ten
 * frames a second as YUV 4:2:0 (the picture's luminance; the chroma planes neutral) into each image analysis stream
 * it was configured with. Used with @Config(shadows = [Camera::class]).
 */
package work.starlings.stubs.device

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.CameraXConfig
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExposureState
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.AttachedSurfaceInfo
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.StreamUseCase
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.stabilization.VideoStabilization
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.internal.ImmutableZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.MutableLiveData
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class Camera : ShadowApplicationPackageManager() {
    @Implementation
    override fun hasSystemFeature(name: String): Boolean =
        name == PackageManager.FEATURE_CAMERA_ANY || name == PackageManager.FEATURE_CAMERA || super.hasSystemFeature(name)

    companion object {
        /** What the lens sees: a picture held up to it, or null (nothing: black frames). */
        @Volatile var view: Bitmap? = null
        private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera").apply { isDaemon = true } }

        init {
            ProcessCameraProvider.configureInstance(
                CameraXConfig.Builder()
                    .setCameraFactoryProvider { _, _, _, _, _, _ -> Factory }
                    .setDeviceSurfaceManagerProvider { _, _, _ -> Surfaces }
                    .setUseCaseConfigFactoryProvider { Configs }
                    .build(),
            )
            clock.scheduleWithFixedDelay({ if (attached.isNotEmpty()) streams.forEach { it.capture() } }, 100, 100, TimeUnit.MILLISECONDS)
        }
    }
}

private const val ID = "0"
private val SIZE = Size(640, 480)

/** The streams the camera was configured with (an image analysis's), open until their use case lets them go. */
private val streams = CopyOnWriteArrayList<Stream>()
private val attached = CopyOnWriteArrayList<UseCase>()

/** The luminance of one frame of [width]×[height]: [Camera.view] scaled to fit, centred, on black. */
private fun luminance(width: Int, height: Int): ByteArray {
    val frame = ByteArray(width * height)
    val picture = Camera.view ?: return frame
    val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
    val scale = minOf(width.toFloat() / picture.width, height.toFloat() / picture.height)
    val left = (width - picture.width * scale) / 2
    val top = (height - picture.height * scale) / 2
    for (y in 0 until height) for (x in 0 until width) {
        val px = ((x - left) / scale).toInt()
        val py = ((y - top) / scale).toInt()
        if (x < left || y < top || px >= picture.width || py >= picture.height) continue
        val c = pixels[py * picture.width + px]
        frame[y * width + x] = ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114).div(1000).toByte()
    }
    return frame
}

/** An image analysis's stream: the frames the camera writes, held until the analysis takes and closes them. */
private class Stream(private val width: Int, private val height: Int, private val format: Int, private val max: Int) : ImageReaderProxy {
    private val frames = ArrayDeque<Frame>()
    private var open = 0
    private var listener: Pair<ImageReaderProxy.OnImageAvailableListener, Executor>? = null

    fun capture() {
        val frame = Frame(width, height, luminance(width, height)) { synchronized(this) { open-- } }
        synchronized(this) {
            // While max frames are out and not yet closed, each new frame is dropped, so an
            // analyzer that never closes its ImageProxy gets no frames after the first max.
            if (open >= max) return
            open++
            frames.addLast(frame)
        }
        listener?.let { (call, executor) -> executor.execute { call.onImageAvailable(this) } }
    }

    override fun acquireLatestImage(): ImageProxy? = synchronized(this) { frames.removeLastOrNull()?.also { while (frames.isNotEmpty()) frames.removeFirst().close() } }
    override fun acquireNextImage(): ImageProxy? = synchronized(this) { frames.removeFirstOrNull() }
    override fun close() {
        streams.remove(this)
        synchronized(this) { while (frames.isNotEmpty()) frames.removeFirst().close() }
    }
    override fun getHeight() = height
    override fun getWidth() = width
    override fun getImageFormat() = format
    override fun getMaxImages() = max
    /**
     * The surface is null here, while an ImageReader-backed proxy returns the reader's Surface, so
     * anything that draws into the surface, rather than taking frames through acquire, gets
     * nothing.
     */
    override fun getSurface(): Surface? = null
    override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) { this.listener = listener to executor }
    override fun clearOnImageAvailableListener() { listener = null }
}

/** One YUV 4:2:0 frame: [luma], and chroma planes of a quarter its size at the neutral 128. */
private class Frame(private val width: Int, private val height: Int, luma: ByteArray, private val done: () -> Unit) : ImageProxy {
    private var crop = Rect(0, 0, width, height)
    private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix(), 0)
    private val planes = arrayOf(plane(luma, width), plane(ByteArray(width * height / 4) { -128 }, width / 2), plane(ByteArray(width * height / 4) { -128 }, width / 2))
    private var closed = false

    private fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    override fun close() { if (!closed) { closed = true; done() } }
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, width, height) }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = height
    override fun getWidth() = width
    override fun getPlanes() = planes
    override fun getImageInfo(): ImageInfo = info
    /**
     * The image is always null, while CameraX's ImageReader-backed frames return the underlying
     * android.media.Image, so analyzers that call it receive null.
     */
    override fun getImage() = null
}

/** CameraX's defaults for each use case on this camera: its sessions take no options of their own; analyses stream from the camera. */
private object Configs : UseCaseConfigFactory {
    override fun getConfig(captureType: UseCaseConfigFactory.CaptureType, captureMode: Int) = MutableOptionsBundle.create().apply {
        insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.defaultEmptySessionConfig())
        insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.defaultEmptyCaptureConfig())
        insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
        insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
        if (captureType == UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) {
            insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, ImageReaderProxyProvider { w, h, format, max, _ -> Stream(w, h, format, max).also { streams += it } })
        }
    }
}

/** The camera's one stream size, for whatever a use case asks. */
private object Surfaces : CameraDeviceSurfaceManager {
    override fun transformSurfaceConfig(cameraMode: Int, cameraId: String, imageFormat: Int, size: Size, streamUseCase: StreamUseCase) =
        SurfaceConfig.create(SurfaceConfig.getConfigType(imageFormat), SurfaceConfig.ConfigSize.VGA)

    /**
     * Every use case gets 640×480 whatever it asked for, while CameraX on a device picks among the
     * camera's supported sizes by the use case's resolution settings.
     */
    override fun getSuggestedStreamSpecs(
        cameraMode: Int, cameraId: String, existingSurfaces: List<AttachedSurfaceInfo>,
        newUseCaseConfigsSupportedSizeMap: Map<UseCaseConfig<*>, List<Size>>, videoStabilization: VideoStabilization,
        hasVideoCapture: Boolean, isFeatureComboInvocation: Boolean, findMaxSupportedFrameRate: Boolean,
    ) = SurfaceStreamSpecQueryResult(
        newUseCaseConfigsSupportedSizeMap.mapValues { StreamSpec.builder(SIZE).build() },
        existingSurfaces.associateWith { StreamSpec.builder(it.size).build() },
        30,
    )

    override fun onCamerasUpdated(cameraIds: List<String>) = Unit
}

private object Factory : CameraFactory {
    override fun getCamera(cameraId: String): CameraInternal = Device
    override fun getAvailableCameraIds() = setOf(ID)
    override fun getCameraCoordinator(): CameraCoordinator = Coordinator
    override fun getCameraManager(): Any = this
    override fun getCameraPresenceSource() = ConstantObservable.withValue(listOf(CameraIdentifier.Factory.create(ID)))
    override fun onCameraIdsUpdated(cameraIds: List<String>) = Unit
}

private object Coordinator : CameraCoordinator {
    private var mode = CameraCoordinator.CAMERA_OPERATING_MODE_UNSPECIFIED
    override fun getConcurrentCameraSelectors() = emptyList<List<CameraSelector>>()
    override fun getActiveConcurrentCameraInfos() = emptyList<CameraInfo>()
    override fun setActiveConcurrentCameraInfos(cameraInfos: List<CameraInfo>) = Unit
    override fun getPairedConcurrentCameraId(cameraId: String): String? = null
    override fun getCameraOperatingMode() = mode
    override fun setCameraOperatingMode(cameraOperatingMode: Int) { mode = cameraOperatingMode }
    /**
     * Concurrent-mode listeners are dropped and no concurrent camera pairs exist, so concurrent
     * camera selection finds none.
     */
    override fun addListener(listener: CameraCoordinator.ConcurrentCameraModeListener) = Unit
    override fun removeListener(listener: CameraCoordinator.ConcurrentCameraModeListener) = Unit
    override fun shutdown() = Unit
    override fun onCamerasUpdated(cameraIds: List<String>) = Unit
}

/** The back camera: open while use cases are attached, each told its session started or stopped. */
private object Device : CameraInternal {
    private val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }

    override fun open() = state.postValue(CameraInternal.State.OPEN)
    override fun close() = state.postValue(CameraInternal.State.CLOSED)
    override fun release() = Futures.immediateFuture<Void>(null)
    override fun getCameraState() = state
    override fun attachUseCases(useCases: Collection<UseCase>) {
        useCases.filter { it !in attached }.forEach { attached += it; it.onSessionStart() }
        open()
    }
    override fun detachUseCases(useCases: Collection<UseCase>) {
        useCases.filter { attached.remove(it) }.forEach { it.onSessionStop() }
        if (attached.isEmpty()) close()
    }
    /**
     * Camera control is CameraX's empty instance, so zoom, torch, focus and exposure calls have no
     * effect on the frames, unlike a device camera's control.
     */
    override fun getCameraControlInternal(): CameraControlInternal = CameraControlInternal.DEFAULT_EMPTY_INSTANCE
    override fun getCameraInfoInternal(): CameraInfoInternal = Info
    override fun onUseCaseActive(useCase: UseCase) = Unit
    override fun onUseCaseInactive(useCase: UseCase) = Unit
    override fun onUseCaseUpdated(useCase: UseCase) = Unit
    override fun onUseCaseReset(useCase: UseCase) = Unit
}

private object Info : CameraInfoInternal {
    override fun getCameraId() = ID
    override fun getLensFacing() = CameraSelector.LENS_FACING_BACK
    override fun getCameraCharacteristics(): Any = this
    override fun getPhysicalCameraCharacteristics(physicalCameraId: String): Any? = null
    override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) = Unit
    override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) = Unit
    override fun getCameraQuirks() = Quirks(emptyList())
    override fun getEncoderProfilesProvider(): EncoderProfilesProvider = EncoderProfilesProvider.EMPTY
    override fun getTimebase() = Timebase.UPTIME
    /**
     * Each format offers only 640×480, while a device lists every size its camera supports for
     * that format.
     */
    override fun getSupportedOutputFormats() = setOf(ImageFormat.YUV_420_888, ImageFormat.JPEG, ImageFormat.PRIVATE)
    override fun getSupportedResolutions(format: Int) = listOf(SIZE)
    override fun getSupportedHighResolutions(format: Int) = emptyList<Size>()
    override fun getSupportedDynamicRanges() = setOf(DynamicRange.SDR)
    override fun isHighSpeedSupported() = false
    override fun getSupportedHighSpeedFrameRateRanges() = emptySet<Range<Int>>()
    override fun getSupportedHighSpeedFrameRateRangesFor(size: Size) = emptySet<Range<Int>>()
    override fun getSupportedHighSpeedResolutions() = emptyList<Size>()
    override fun getSupportedHighSpeedResolutionsFor(fpsRange: Range<Int>) = emptyList<Size>()
    override fun getSensorRect() = Rect(0, 0, SIZE.width, SIZE.height)
    override fun isPreviewStabilizationSupported() = false
    override fun isVideoStabilizationSupported() = false
    /**
     * Sensor rotation is 0 for any request, so CameraX's rotation math leaves frames unrotated,
     * while a device reports its sensor's mounted orientation.
     */
    override fun getSensorRotationDegrees() = 0
    override fun getSensorRotationDegrees(relativeRotation: Int) = 0
    override fun hasFlashUnit() = false
    /**
     * Torch and zoom are fixed LiveData values, created new on each call, so they never change
     * when the app sets them, unlike a device's CameraInfo.
     */
    override fun getTorchState() = MutableLiveData(0)
    override fun getZoomState() = MutableLiveData(ImmutableZoomState.create(1f, 1f, 1f, 0f))
    override fun getExposureState() = object : ExposureState {
        override fun getExposureCompensationIndex() = 0
        override fun getExposureCompensationRange() = Range(0, 0)
        override fun getExposureCompensationStep(): Rational = Rational.ZERO
        override fun isExposureCompensationSupported() = false
    }
    /**
     * The state reported here is always OPEN and a fresh LiveData on each call, independent of
     * Device's state, while a device's CameraInfo follows the camera as it opens and closes.
     */
    override fun getCameraState() = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
    override fun getImplementationType() = "device"
    override fun getCameraSelector() = CameraSelector.DEFAULT_BACK_CAMERA
}
