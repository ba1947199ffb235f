package work.starlings.android.workspace.docs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The graph canvas camera's state: where the view is, and whether the user has taken manual
 * control. The render loop asks [resolve] for the mapping each frame with the current canvas size.
 */
internal class DocsGraphViewport {
    /**
     * Recorded on each resolve so zoom can anchor at the canvas centre.
     */
    var width = 0.0
        private set
    var height = 0.0
        private set

    /** `null` while the camera follows the fit. */
    var manual: DocsGraphCamera? by mutableStateOf(null)

    /** Last mapping resolved. */
    var current = DocsGraphCamera()
        private set

    /** Zoom-out stays enabled until the minimum zoom is reached. */
    val canZoomOut: Boolean get() = (manual?.zoom ?: 1.0) > 0.250001

    /**
     * Zoom-in stays enabled in auto mode too: the first press takes control at the current camera.
     */
    val canZoomIn: Boolean get() = (manual?.zoom ?: 1.0) < 3.999999

    /**
     * Resolves the mapping for this frame. [fit] runs only in auto mode; a manual camera is used
     * as it is.
     */
    fun resolve(width: Double, height: Double, fit: () -> DocsGraphCamera): DocsGraphCamera {
        this.width = width
        this.height = height
        // fit is called only in auto mode.
        val camera = manual ?: fit()
        current = camera
        return camera
    }

    /** Takes manual control at the camera the user is looking at. */
    fun takeControl(): DocsGraphCamera {
        // Only the first call captures the current camera; later calls keep the manual one.
        if (manual == null) manual = current
        return manual ?: current
    }

    /** Zoom-in/zoom-out from the chrome rail, anchored at the canvas centre. */
    fun zoom(by: Double) {
        // In auto mode this zooms from the last resolved camera and takes manual control. Before
        // the first resolve the size is 0, so the anchor is the origin.
        val camera = manual ?: current
        manual = camera.zoomed(
            camera.zoom * by,
            width / 2,
            height / 2,
            width,
            height,
        )
    }

    /** Back to following the fit. */
    fun fit() {
        manual = null
    }
}
