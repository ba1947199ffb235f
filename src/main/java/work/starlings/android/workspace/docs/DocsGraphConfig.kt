/*
 * Holds the graph's tuning constants: document and paging limits, a cycling folder palette,
 * force-layout parameters, fit padding and minimum view size, and the zoom range that the camera
 * clamps to.
 */
package work.starlings.android.workspace.docs

import kotlin.math.max
import kotlin.math.min

/** Graph tuning constants. */
object DocsGraphConfig {
    const val VERSION = 2
    const val MAX_DOCUMENTS = 5000
    const val PAGE_SIZE = 200
    const val LINK_BATCH_SIZE = 8

    val folderColors = listOf(
        "#a6c944", "#68a9d5", "#bf91db", "#e98f70",
        "#50b99b", "#d6ad42", "#d8799b", "#8799e6",
    )

    /**
     * Cycles through the palette by index modulo its size, parses the hex text after the leading
     * hash, and falls back to a fixed value if parsing fails.
     */
    fun folderColor(index: Int): Long =
        folderColors[index % folderColors.size].removePrefix("#").toLongOrNull(16) ?: 0xA6C944L

    object Layout {
        const val CHARGE_STRENGTH = -120.0
        const val LINK_LENGTH = 40.0
        const val FOLDER_STRENGTH = 0.04
        const val GROUP_RING_MIN = 150.0
        const val GROUP_RING_PER_FOLDER = 56.0
        const val MEMBER_RING_PER_SQRT_DOCUMENT = 55.0
        const val MEMBER_RING_MIN = 42.0
        const val THETA = 0.90
        const val VELOCITY_DECAY = 0.40
        const val ALPHA_DECAY = 0.0228
        const val ALPHA_MIN = 0.001
        const val REHEAT_ALPHA = 0.30
        const val DRAG_ALPHA_TARGET = 0.30
    }

    object Fit {
        const val PADDING = 90
        const val MIN_WIDTH = 720
        const val MIN_HEIGHT = 480
    }

    object Zoom {
        const val MIN = 0.25
        const val MAX = 4.0

        /**
         * Clamps a relative zoom into the range, so 0.1 becomes 0.25 and 5 becomes 4.
         */
        fun bounded(value: Double): Double = min(MAX, max(MIN, value))
    }
}
