/*
 * Follows one pointer gesture from the first down to the final release and decides whether it is a
 * tap, a node drag, a camera pan or a pinch. The hit node is fixed at the down, and the local
 * flags moved, dragging and isPinch carry that choice across events. A node drag held in the
 * simulation is ended with endDrag on release or when a second pointer arrives. Screen pixels are
 * divided by density before they reach the viewport or the graph.
 */
package work.starlings.android.workspace.docs

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

// One gesture: a tap opens the hit node, a single-pointer drag moves the node or pans,
// two or more pointers pinch-zoom and pan the camera.
internal fun GraphCanvasDragGesture(
    simulation: DocsGraphSimulation,
    viewport: DocsGraphViewport,
    density: Double,
    model: DocsGraphModel,
    onRun: () -> Unit,
    onOpen: (Int) -> Unit,
    visible: List<Boolean>,
): suspend AwaitPointerEventScope.() -> Unit = gesture@{
    // Because requireUnconsumed is false, the gesture still starts when another handler has
    // already consumed the down.
    val first = awaitFirstDown(requireUnconsumed = false)
    val start = first.position
    // The hit is resolved once, at the down position, so later movement never changes which node
    // is opened or dragged.
    val hit = GraphCanvasHit(simulation, model, visible, viewport, density, start.x, start.y)
    var dragging: String? = null
    var moved = false
    var isPinch = false

    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) {
            dragging?.let { simulation.endDrag(it) }
            // A tap opens only when the pointer never crossed touch slop and no pinch happened,
            // because a pinch also sets moved.
            if (!moved && hit != null) {
                onOpen(hit)
            }
            return@gesture
        }
        if (pressed.size >= 2) {
            dragging?.let { simulation.endDrag(it) }
            dragging = null
            val current = viewport.takeControl()
            val zoom = event.calculateZoom()
            val centroid = event.calculateCentroid()
            val pan = event.calculatePan()
            // The zoom is applied around the centroid in density-independent units, and the pan
            // follows it, so a zoom of 1.5 with an event factor of 1.2 becomes 1.8.
            viewport.manual = current
                .zoomed(
                    current.zoom * zoom,
                    centroid.x / density,
                    centroid.y / density,
                    viewport.width,
                    viewport.height,
                )
                .panned(pan.x / density, pan.y / density)
            event.changes.forEach { it.consume() }
            isPinch = true
            moved = true
            continue
        }
        // After a pinch, lifting down to one finger neither resumes a drag nor pans until every
        // pointer lifts.
        if (isPinch) {
            continue
        }
        val change = pressed.first()
        val distance = (change.position - start).getDistance()
        // Slop is measured from the first down. Once it is crossed, a hit node becomes the drag
        // target; with no hit, the gesture pans instead.
        if (!moved && distance > viewConfiguration.touchSlop) {
            viewport.takeControl()
            if (hit != null) {
                val target = model.nodes[hit].node.id
                dragging = target
                simulation.beginDrag(target)
                onRun()
            }
            moved = true
        }
        if (moved) {
            val drag = dragging
            if (drag != null) {
                val current = viewport.current
                simulation.drag(
                    drag,
                    current.graphPoint(change.position.x / density, change.position.y / density, viewport.width, viewport.height),
                )
            } else {
                // Only this event's movement is applied, starting from the manual camera when one
                // is set.
                val delta = change.positionChange()
                viewport.manual = (viewport.manual ?: viewport.current).panned(delta.x / density, delta.y / density)
            }
            change.consume()
        }
    }
}
