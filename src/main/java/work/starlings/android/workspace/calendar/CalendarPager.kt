/*
 * Horizontal swipe paging for calendar views: a pointer modifier feeds drag deltas and release
 * velocity into a shared CalendarPageMotion, and two layouts shift their content by that motion's
 * offset while placing it. CalendarPager lays three full-size pages (indices -1, 0, 1) side by
 * side with page 0 in view. CalendarColumnStrip widens one child by one column on each side and
 * places it one column to the left. The pager writes its measured width into a box that the drag
 * handler reads, so drags before the first measure see 1f. The Int the motion settles on is passed
 * to onSettle.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
internal fun rememberCalendarPageMotion(): CalendarPageMotion {
    // This scope is cancelled when the composable leaves composition, and the remembered motion
    // keeps it.
    val animationScope = rememberCoroutineScope()
    return remember { CalendarPageMotion(animationScope) }
}

internal fun Modifier.pageDrag(
    motion: CalendarPageMotion,
    width: () -> Float,
    onSettle: (Int) -> Unit,
): Modifier = pointerInput(motion) {
    val velocity = VelocityTracker()
    val flingThreshold = 600.dp.toPx()
    // A cancelled drag passes zero velocity instead of the tracked one.
    detectHorizontalDragGestures(
        onDragStart = {
            velocity.resetTracking()
            motion.began()
        },
        onDragEnd = { motion.finished(velocity.calculateVelocity().x, width(), flingThreshold, onSettle) },
        onDragCancel = { motion.finished(0f, width(), flingThreshold, onSettle) },
    ) { change, dragAmount ->
        velocity.addPosition(change.uptimeMillis, change.position)
        // Each position is recorded before the delta is forwarded, so the release velocity
        // includes the last move.
        motion.dragged(dragAmount, width())
    }
}

@Composable
fun CalendarColumnStrip(
    motion: CalendarPageMotion,
    visible: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Layout(
        content = content,
        modifier = modifier.clipToBounds(),
        measurePolicy = remember(motion, visible) {
            MeasurePolicy { measurables, constraints ->
                val containerWidth = constraints.maxWidth
                // Example: maxWidth 300 and visible 3 give columnWidth 100 and contentWidth 500,
                // placed at x = -100 + offset.
                val columnWidth = containerWidth.toFloat() / visible
                // One extra column on each side of the visible ones.
                val contentWidth = ((visible + 2) * columnWidth).roundToInt()
                // Only the first child is measured; with none, the strip has height 0.
                val content = measurables.firstOrNull()?.measure(
                    constraints.copy(minWidth = contentWidth, maxWidth = contentWidth),
                )
                layout(containerWidth, content?.height ?: 0) {
                    content?.placeRelative((-columnWidth + motion.offset).roundToInt(), 0)
                }
            }
        },
    )
}

@Composable
fun CalendarPager(
    onSettle: (Int) -> Unit,
    modifier: Modifier = Modifier,
    page: @Composable (page: Int) -> Unit,
) {
    val motion = rememberCalendarPageMotion()
    // The drag handler is keyed only on motion, so this keeps it calling the newest onSettle.
    val update by rememberUpdatedState(onSettle)
    // A plain array is written during measure and read by the drag handler without causing
    // recomposition.
    val width = remember { floatArrayOf(1f) }
    Layout(
        content = {
            for (index in -1..1) Box(modifier = Modifier.fillMaxSize()) { page(index) }
        },
        modifier = modifier.clipToBounds().pageDrag(motion, { width[0] }) { update(it) },
        measurePolicy = remember(width, motion) {
            MeasurePolicy { measurables, constraints ->
                val pageWidth = constraints.maxWidth
                width[0] = pageWidth.toFloat()
                val pages = measurables.map {
                    // Every page is forced to exactly the container width and full max height.
                    it.measure(constraints.copy(minWidth = pageWidth, maxWidth = pageWidth, minHeight = constraints.maxHeight))
                }
                layout(pageWidth, constraints.maxHeight) {
                    pages.forEachIndexed { index, placeable ->
                        placeable.placeRelative(
                            ((index - 1) * pageWidth + motion.offset).roundToInt(),
                            0,
                        )
                    }
                }
            }
        },
    )
}
