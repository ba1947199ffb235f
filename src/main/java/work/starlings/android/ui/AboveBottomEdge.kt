/*
 * Positions a popup centered horizontally on its anchor, with the popup's bottom gap pixels above
 * the anchor's bottom edge. Window size and layout direction are ignored.
 */
package work.starlings.android.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Places a popup above its anchor's bottom edge, horizontally centered. */
internal class AboveBottomEdge(private val gap: Int) : PopupPositionProvider {
    /**
     * For an anchor at left 100, width 200 and bottom 500, an 80x40 popup and a gap of 8: x is 160
     * and y is 452.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ) = IntOffset(
        x = anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2,
        y = anchorBounds.bottom - gap - popupContentSize.height,
    )
}
