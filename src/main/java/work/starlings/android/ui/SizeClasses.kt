package work.starlings.android.ui

import androidx.compose.material3.windowsizeclass.WindowHeightSizeClass
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass

/**
 * The Material window size classes, reduced to a single compact/regular
 * boundary.
 */
object SizeClasses {
    /**
     * REGULAR unless either the width or the height is compact.
     */
    fun horizontal(window: WindowSizeClass): HorizontalSizeClass =
        horizontal(window.widthSizeClass, window.heightSizeClass)

    /**
     * Example: Expanded width with Compact height gives COMPACT; Medium width with Medium height
     * gives REGULAR.
     */
    fun horizontal(
        width: WindowWidthSizeClass,
        height: WindowHeightSizeClass,
    ): HorizontalSizeClass =
        when {
            // Either check alone forces COMPACT, so their order does not change the result.
            width == WindowWidthSizeClass.Compact -> HorizontalSizeClass.COMPACT
            height == WindowHeightSizeClass.Compact -> HorizontalSizeClass.COMPACT
            else -> HorizontalSizeClass.REGULAR
        }
}
