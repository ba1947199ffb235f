/*
 * Loops over pointer events without end and updates hovered with the GraphCanvasHit result for
 * moves where no pointer is pressed, clearing it on exit.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

// Tracks the node under a hovering (non-pressed) pointer.
internal fun GraphCanvasHoverTracker(
    simulation: DocsGraphSimulation,
    model: DocsGraphModel,
    visible: List<Boolean>,
    viewport: DocsGraphViewport,
    density: Double,
    hovered: MutableState<Int?>,
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            // Moves made while a pointer is pressed are skipped, so the hover keeps its last value
            // during drags; only the first change's position is tested.
            PointerEventType.Move -> if (event.changes.none { it.pressed }) {
                val position = event.changes.first().position
                val hit = GraphCanvasHit(simulation, model, visible, viewport, density, position.x, position.y)
                // The state is written only when the hit index changes, including to null once the
                // pointer leaves every node.
                if (hit != hovered.value) {
                    hovered.value = hit
                }
            }
            // Leaving the canvas clears the hover, and all other event types are ignored.
            PointerEventType.Exit -> hovered.value = null
        }
    }
}
