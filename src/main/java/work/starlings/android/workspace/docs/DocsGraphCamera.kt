/*
 * Converts between graph coordinates and screen pixels, using the view center plus a pan offset as
 * origin and one uniform scale. Cameras are immutable, so panned and zoomed return adjusted
 * copies. fit builds the starting camera and records its scale as fitScale, so zoom limits are
 * measured against that fitted view. hitTest uses the same mapping to find the node under a touch.
 */
package work.starlings.android.workspace.docs

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

data class DocsGraphCamera(
    val scale: Double = 1.0,
    val panX: Double = 0.0,
    val panY: Double = 0.0,
    val fitScale: Double = 1.0,
) {
    /** Zoom relative to the fitted scale. */
    val zoom: Double get() = scale / fitScale

    fun screenX(x: Double, width: Double): Double = width / 2 + panX + x * scale
    fun screenY(y: Double, height: Double): Double = height / 2 + panY + y * scale

    /**
     * Inverse of screenX and screenY, so mapping a graph point to the screen and back returns the
     * same point.
     */
    fun graphPoint(sx: Double, sy: Double, width: Double, height: Double): DocsGraphPoint =
        DocsGraphPoint(
            x = (sx - width / 2 - panX) / scale,
            y = (sy - height / 2 - panY) / scale,
        )

    fun panned(dx: Double, dy: Double): DocsGraphCamera = copy(panX = panX + dx, panY = panY + dy)

    /**
     * Keeps the anchor under the same pixel. It takes the anchor's graph point at the old scale,
     * then solves the pan so that point maps back to the anchor. The to value is relative to
     * fitScale and clamped, so fitScale 2 with to 10 gives scale 8.
     */
    fun zoomed(to: Double, anchorX: Double, anchorY: Double, width: Double, height: Double): DocsGraphCamera {
        val point = graphPoint(anchorX, anchorY, width, height)
        val nextScale = fitScale * DocsGraphConfig.Zoom.bounded(to)
        return copy(
            scale = nextScale,
            panX = anchorX - width / 2 - point.x * nextScale,
            panY = anchorY - height / 2 - point.y * nextScale,
        )
    }

    companion object {
        /** Center bounds and choose the largest scale at which the complete result fits. */
        fun fit(bounds: DocsGraphBounds, width: Double, height: Double): DocsGraphCamera {
            // A view without positive size gets the default camera.
            if (width <= 0 || height <= 0) return DocsGraphCamera()
            // Bounds 100 by 100 at (-50, -50) in a 200 by 100 view give scale min(2, 1) = 1 and
            // zero pans, because the bounds center maps to the view center.
            val scale = min(width / bounds.width, height / bounds.height)
            return DocsGraphCamera(
                scale = scale,
                panX = -(bounds.x + bounds.width / 2) * scale,
                panY = -(bounds.y + bounds.height / 2) * scale,
                fitScale = scale,
            )
        }

        fun hitTest(
            model: DocsGraphModel,
            x: DoubleArray,
            y: DoubleArray,
            visible: List<Boolean>,
            camera: DocsGraphCamera,
            width: Double,
            height: Double,
            atX: Double,
            atY: Double,
            minimumReach: Double,
        ): Int? {
            var best: Int? = null
            var distance = Double.POSITIVE_INFINITY
            for (index in model.nodes.indices) {
                // Skips hidden nodes and nodes that lack a position or visibility entry.
                if (index >= x.size || index >= visible.size || !visible[index]) continue
                // Reach in pixels: radius 4 at scale 2 with minimumReach 12 gives max(8, 12) + 3 =
                // 15.
                val target = max(model.nodes[index].radius * camera.scale, minimumReach) + 3
                val cursor = hypot(camera.screenX(x[index], width) - atX, camera.screenY(y[index], height) - atY)
                // The strict less-than keeps the lower index when distances tie, and the result
                // stays null if no node is within reach.
                if (cursor <= target && cursor < distance) {
                    best = index
                    distance = cursor
                }
            }
            return best
        }
    }
}
