package work.starlings.android.workspace.team

import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser
import work.starlings.android.CalendarColors

/**
 * How the avatar drawing maps onto a square canvas.
 */
internal object AgentAvatarGeometry {

    /** The drawing's own coordinate space: `-120 -120 240 240`. */
    const val VIEW_BOX_SIZE = 240f
    const val VIEW_BOX_MIN = -120f

    /** The margin on each side, as a fraction of the side. */
    const val ART_INSET = 0.025f

    /** The scale and offset taking the art, at `-120 -120 240 240`, to a square
     *  of [side]. */
    fun fit(side: Float): Fit {
        val inset = side * ART_INSET
        val scale = (side - 2 * inset) / VIEW_BOX_SIZE
        // Example: side 100 gives inset 2.5, scale 95/240 ≈ 0.396 and offset ≈ 50, so -120 maps to
        // 2.5 and 120 to 97.5.
        return Fit(scale = scale, offset = inset - VIEW_BOX_MIN * scale)
    }

    /** A drawing's hex colour as read by [CalendarColors.hex]. */
    fun color(hex: String): Long? = CalendarColors.hex(hex)

    data class Fit(val scale: Float, val offset: Float) {
        fun x(value: Float): Float = offset + value * scale
    }

    /**
     * A drawing's raw `d` as path nodes, or null when it is blank, will not
     * parse, or yields no nodes.
     */
    fun nodes(data: String): List<PathNode>? {
        if (data.isBlank()) return null
        val parsed = try {
            PathParser().parsePathString(data).toNodes()
        } catch (_: Throwable) {
            // A malformed `d` yields null rather than throwing.
            return null
        }
        // An empty node list is treated like a parse failure, so callers handle one null case.
        return parsed.takeIf { it.isNotEmpty() }
    }
}
