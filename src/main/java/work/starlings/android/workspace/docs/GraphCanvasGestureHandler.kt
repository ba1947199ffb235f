/*
 * Adapts the drag gesture into a Compose pointer input handler, running one fresh
 * GraphCanvasDragGesture to completion for each gesture with the same simulation, viewport, model
 * and callbacks.
 */
package work.starlings.android.workspace.docs

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GraphCanvasGestureHandler(
    private val simulation: DocsGraphSimulation,
    private val viewport: DocsGraphViewport,
    private val density: Double,
    private val model: DocsGraphModel,
    private val onRun: () -> Unit,
    private val onOpen: (Int) -> Unit,
    private val visible: List<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture(
            GraphCanvasDragGesture(simulation, viewport, this@GraphCanvasGestureHandler.density, model, onRun, onOpen, visible)
        )
    }
}
