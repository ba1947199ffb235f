/*
 * Shows the documents' link graph: it loads the graph, shows loading, error or empty states while
 * there is nothing to draw, and then draws the graph itself. The graph view has a header with zoom
 * controls, a row of folder chips that hide or show groups, and a load-progress row. Below them, a
 * Canvas draws the nodes and edges from positions that a force simulation updates once per frame.
 * DocsGraphView owns the shared state: one simulation, one viewport, the set of hidden group names
 * and a run counter, which it passes to the controls and the canvas. A new snapshot revision
 * rebuilds the model and reloads the simulation before the canvas starts stepping it, and dragging
 * a node bumps the run counter so the step loop starts again.
 */
package work.starlings.android.workspace.docs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sqrt
import work.starlings.android.R
import work.starlings.android.ui.EmptyState
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.RetryState
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * Passed to DocsGraphCamera.hitTest as its last argument, next to pointer coordinates that have
 * already been divided by the density, so it is in the same units as those coordinates.
 */
private const val MINIMUM_REACH = 19.0

/** The node under a pointer position given in pixels, if any. */
internal fun GraphCanvasHit(
    simulation: DocsGraphSimulation,
    model: DocsGraphModel,
    visible: List<Boolean>,
    viewport: DocsGraphViewport,
    density: Double,
    x: Float,
    y: Float,
): Int? = DocsGraphCamera.hitTest(
    model,
    simulation.forces.x,
    simulation.forces.y,
    visible,
    viewport.current,
    viewport.width,
    viewport.height,
    x / density,
    y / density,
    MINIMUM_REACH,
)

/**
 * Interactive link graph: a Canvas redrawn on every step of a per-frame
 * force simulation.
 */
@Composable
fun DocsGraphPane(
    data: DocsData,
    onOpen: (DocsDocumentSummary) -> Unit,
    selectedId: String? = null,
) {
    // A new data instance creates a new loader, and because the effect below is keyed on the
    // loader, that effect runs again for it.
    val loader = remember(data) { DocsGraphLoader(data) }
    val scope = rememberCoroutineScope()
    val colors = Starlings.colors

    LaunchedEffect(loader) {
        // Starts a load only when the loader has no graph and no load in progress, so a loader
        // that already holds a graph or is busy is left alone.
        if (loader.graph == null && !loader.loading) loader.load()
    }
    val graph = loader.graph
    val error = loader.error
    // Both retry branches use these strings, so they are resolved once here, outside the branches.
    val failedMessage = stringResource(R.string.docs_graph_failed)
    val retryLabel = stringResource(R.string.docs_retry)
    when {
        // Branch order matters here: an error wins over loading, a loaded graph with no documents
        // shows the empty state, and the last case (no graph, no error, not loading) shows a bare
        // spinner until the effect starts the load.
        graph == null || graph.documents.isEmpty() -> when {
            error != null -> RetryState(
                failedMessage,
                error,
                retryLabel,
                onRetry = { scope.launch { loader.load() } },
            )
            loader.loading -> Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = colors.secondary,
                )
                Text(
                    stringResource(R.string.docs_graph_loading_documents),
                    color = colors.secondary,
                    style = StarlingsType.footnote,
                )
            }
            // In this branch graph is non-null, so its document list is empty.
            graph != null -> EmptyState(
                stringResource(R.string.docs_graph_empty_title),
                Icons.Outlined.Hub,
                stringResource(R.string.docs_graph_empty_message),
            )
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.secondary)
            }
        }
        else -> Column(Modifier.fillMaxSize()) {
            if (error != null) {
                // With a graph already loaded, the error shows above it
                // instead of replacing it.
                Box(Modifier.fillMaxWidth().heightIn(max = 180.dp), contentAlignment = Alignment.TopStart) {
                    RetryState(
                        failedMessage,
                        error,
                        retryLabel,
                        onRetry = { scope.launch { loader.load() } },
                    )
                }
            }
            // Loading can still be in progress here; stage and the counts drive the progress row
            // while the graph that has arrived so far is drawn.
            DocsGraphView(
                graph,
                loader.stage,
                loader.loadedCount,
                loader.totalCount,
                selectedId,
                onOpen,
            )
        }
    }
}

/**
 * Lays out the loaded graph: a header, the zoom and folder controls, an optional progress row, the
 * canvas and a help line. It builds a DocsGraphModel once per snapshot revision and derives node
 * visibility from the hidden folder set. The simulation and viewport are remembered without keys,
 * so they keep their state across revisions, and the simulation is only reloaded with the new
 * model.
 */
@Composable
private fun DocsGraphView(
    snapshot: DocsGraphSnapshot,
    stage: DocsGraphStage?,
    loadedCount: Int,
    totalCount: Int,
    selectedId: String?,
    onOpen: (DocsDocumentSummary) -> Unit,
) {
    val colors = Starlings.colors
    val unfiled = stringResource(R.string.docs_unfiled)
    // There is one simulation for the life of this view; model changes call its load method
    // instead of creating a new one.
    val simulation = remember { DocsGraphSimulation() }
    val viewport = remember { DocsGraphViewport() }
    // Names of the groups the user has hidden, edited by GroupsBar.
    var hidden by remember { mutableStateOf(setOf<String>()) }
    // Bumped by onRun after a node drag. It changes the run key of GraphCanvas's LaunchedEffect,
    // which restarts the simulation step loop.
    var tick by remember { mutableIntStateOf(0) }

    // A new revision rebuilds the model and reloads the simulation.
    val model = remember(snapshot.revision) {
        // Nodes are mapped from snapshot.documents in order, so node index i is document i; onOpen
        // below relies on this. simulation.load runs inside the remember block, so it happens once
        // per revision, during composition, before the canvas effect steps the simulation.
        DocsGraphModel(
            snapshot.documents.map { DocsGraphNode(it.id, it.path, it.title) },
            snapshot.edges,
            unfiled,
        ).also { simulation.load(it, unfiled) }
    }
    // The result is indexed like model.nodes and is recomputed only when the model or the hidden
    // set changes.
    val visible = remember(model, hidden) { model.visibility(hidden) }

    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.docs_graph_title),
                    color = colors.primary,
                    style = StarlingsType.title3.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(
                    stringResource(R.string.docs_graph_caption),
                    color = colors.secondary,
                    style = StarlingsType.footnote,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Fit is offered only when at least one node is visible, since there would be nothing
            // to fit to otherwise.
            ZoomControls(viewport, visible.any { it })
        }
        GroupsBar(model, hidden) { hidden = it }
        // A non-null stage means loading is still under way, so the progress row shows only then.
        if (stage != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The totalCount > 0 check avoids dividing by zero. For example, 12 of 48 links
                // loaded gives a progress of 0.25.
                if (stage == DocsGraphStage.LINKS && totalCount > 0) {
                    LinearProgressIndicator(
                        progress = { loadedCount.toFloat() / totalCount },
                        modifier = Modifier.width(150.dp),
                        color = colors.accentMark,
                        trackColor = colors.border,
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 1.5.dp,
                        color = colors.secondary,
                    )
                }
                // The DOCUMENTS stage shows the documents message, and any other stage shows the
                // links message.
                Text(
                    stringResource(
                        if (stage == DocsGraphStage.DOCUMENTS) {
                            R.string.docs_graph_loading_documents
                        } else {
                            R.string.docs_graph_loading_links
                        },
                    ),
                    color = colors.secondary,
                    style = StarlingsType.caption,
                )
                if (stage == DocsGraphStage.LINKS && totalCount > 0) {
                    Text(
                        stringResource(R.string.docs_graph_progress, loadedCount, totalCount),
                        color = colors.secondary,
                        style = StarlingsType.caption.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
        // selectedId becomes a node index through indexById, or null when the id is absent. onOpen
        // maps an index back to its document through the shared ordering.
        GraphCanvas(
            model = model,
            visible = visible,
            selected = selectedId?.let(model.indexById::get),
            simulation = simulation,
            viewport = viewport,
            run = tick,
            onRun = { tick++ },
            onOpen = { onOpen(snapshot.documents[it]) },
            modifier = Modifier.fillMaxWidth().weight(1f).heightIn(min = 360.dp),
        )
        Text(
            stringResource(R.string.docs_graph_help),
            color = colors.secondary,
            style = StarlingsType.caption,
        )
    }
}

/**
 * Zoom in multiplies the scale by 1.2 and zoom out by 1/1.2, so one step in and one step out
 * cancel. Each button is disabled at the viewport's limit and tinted dimmer when disabled.
 */
@Composable
private fun ZoomControls(viewport: DocsGraphViewport, canFit: Boolean) {
    val colors = Starlings.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        val canZoomIn = viewport.canZoomIn
        IconButton(onClick = { viewport.zoom(1.2) }, enabled = canZoomIn) {
            Icon(
                Icons.Outlined.ZoomIn,
                contentDescription = stringResource(R.string.docs_graph_zoom_in),
                tint = if (viewport.canZoomIn) colors.primary else colors.secondary.copy(alpha = 0.4f),
            )
        }
        IconButton(onClick = { viewport.zoom(1 / 1.2) }, enabled = viewport.canZoomOut) {
            Icon(
                Icons.Outlined.ZoomOut,
                contentDescription = stringResource(R.string.docs_graph_zoom_out),
                tint = if (viewport.canZoomOut) colors.primary else colors.secondary.copy(alpha = 0.4f),
            )
        }
        // PlainButton takes no enabled flag here, so the click lambda checks canFit itself and the
        // colour is dimmed to match.
        PlainButton(
            stringResource(R.string.docs_graph_fit),
            { if (canFit) viewport.fit() },
            color = if (canFit) colors.primary else colors.secondary.copy(alpha = 0.4f),
        )
    }
}

/**
 * Shows one chip per model group, and each tap toggles that group's name in the hidden set. The
 * result is reported through onChange; this function holds no state of its own.
 */
@Composable
private fun GroupsBar(model: DocsGraphModel, hidden: Set<String>, onChange: (Set<String>) -> Unit) {
    val colors = Starlings.colors
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.docs_folders),
            color = colors.secondary,
            style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
        )
        model.groups.forEach { group ->
            val selected = group.name !in hidden
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(
                        if (selected) colors.primary.copy(alpha = 0.07f) else Color.Transparent,
                        CircleShape,
                    )
                    .semantics(mergeDescendants = true) { this.selected = selected }
                    .clickable(role = Role.Button) {
                        // Tapping a shown group adds its name to hidden, and tapping a hidden
                        // group removes it. For example, {} becomes {"Notes"} and back again.
                        onChange(if (selected) hidden + group.name else hidden - group.name)
                    }
                    .padding(horizontal = 7.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // ORing in 0xFF000000 sets the top byte of the ARGB value, so the swatch is always
                // fully opaque. For example, 0x3366CC becomes 0xFF3366CC.
                Box(Modifier.size(8.dp).background(Color(group.color or 0xFF000000L), CircleShape))
                Text(group.name, color = colors.primary, style = StarlingsType.caption)
                Text(group.count.toString(), color = colors.secondary, style = StarlingsType.caption2)
            }
        }
        // The show-all link appears only while some group is hidden, and it clears the whole set
        // at once.
        if (hidden.isNotEmpty()) {
            Text(
                stringResource(R.string.docs_graph_show_all),
                color = colors.primary,
                style = StarlingsType.caption,
                modifier = Modifier.clickable(role = Role.Button) { onChange(emptySet()) }
                    .padding(horizontal = 4.dp, vertical = 5.dp),
            )
        }
    }
}

/**
 * Draws the graph and handles pointer input on one Canvas. Model positions are in dp: the draw
 * code maps them through the viewport's camera into screen dp and multiplies by density to get
 * pixels. Pointer positions in pixels are divided by density before hit testing. A frame counter
 * read during drawing ties each simulation step to a redraw.
 */
@Composable
private fun GraphCanvas(
    model: DocsGraphModel,
    visible: List<Boolean>,
    selected: Int?,
    simulation: DocsGraphSimulation,
    viewport: DocsGraphViewport,
    run: Int,
    onRun: () -> Unit,
    onOpen: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Starlings.colors
    // Pixels per dp. Simulation and camera coordinates are in dp, and drawing calls take pixels.
    val density = LocalDensity.current.density
    val pixelsPerDp = density.toDouble()
    val textMeasurer = rememberTextMeasurer(cacheSize = 512)
    // Read by draw lambdas: invalidates the canvas every physics step.
    var frame by remember { mutableIntStateOf(0) }
    // Held as a MutableState that the draw block reads, so a hover change redraws the canvas.
    val hovered = remember { mutableStateOf<Int?>(null) }
    val labelShape = RoundedCornerShape(14.dp)
    val graphLabel = stringResource(R.string.docs_graph_label)
    // Keyed on model and run, so a new model or a finished node drag (which calls onRun) restarts
    // the loop. Each pass waits for a frame, advances the simulation once and bumps frame to
    // trigger a redraw, until isRunning is false.
    LaunchedEffect(model, run) {
        while (simulation.isRunning) {
            withFrameNanos {}
            simulation.step()
            frame += 1
        }
    }
    // One accessibility action per visible node, named by its title, lets screen-reader users open
    // nodes without pointing. The size check guards against a visibility list shorter than the
    // node list.
    val customActions = remember(model, visible) {
        model.nodes.indices.filter { it < visible.size && visible[it] }.map { index ->
            CustomAccessibilityAction(model.nodes[index].node.title) {
                onOpen(index)
                true
            }
        }
    }
    val labelStyle = TextStyle(
        color = colors.primary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
    )

    // Node under a pointer position given in pixels, if any.
    fun hit(x: Float, y: Float): Int? {
        // Same conversion as GraphCanvasHit: divides pixel coordinates by density and tests
        // against the current simulation positions and camera.
        val forces = simulation.forces
        return DocsGraphCamera.hitTest(
            model,
            forces.x,
            forces.y,
            visible,
            viewport.current,
            viewport.width,
            viewport.height,
            x / pixelsPerDp,
            y / pixelsPerDp,
            MINIMUM_REACH,
        )
    }

    Canvas(
        modifier = modifier
            .clip(labelShape)
            .background(colors.primary.copy(alpha = 0.025f), labelShape)
            .border(1.dp, colors.primary.copy(alpha = 0.1f), labelShape)
            .semantics {
                contentDescription = graphLabel
                this.customActions = customActions
            }
            .pointerInput(model, visible) {
                // Hover tracking for mouse and trackpad pointers.
                awaitPointerEventScope {
                    // pointerInput is keyed on model and visible, so this loop restarts with fresh
                    // values whenever either changes.
                    while (true) {
                        val event = awaitPointerEvent()
                        // Events with no pointer changes are skipped.
                        val change = event.changes.firstOrNull() ?: continue
                        when (event.type) {
                            PointerEventType.Move -> {
                                val at = change.position
                                val target = hit(at.x, at.y)
                                // Writes only when the hovered node actually changes, which avoids
                                // redraws while the pointer moves within one node or over empty
                                // space.
                                if (target != hovered.value) hovered.value = target
                            }
                            PointerEventType.Exit -> hovered.value = null
                        }
                    }
                }
            }
            .pointerInput(model, visible) {
                // A tap on a node opens it; dragging a node moves it,
                // dragging elsewhere pans the view.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // The node under the first touch is fixed for the whole gesture. It decides
                    // between moving that node and panning the view.
                    val target = hit(down.position.x, down.position.y)
                    var dragged = false
                    while (true) {
                        // Only the pointer that went down first is followed; if it disappears or
                        // is lifted, the gesture ends.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // Movement stays a potential tap until it goes past the touch slop. Once
                        // past it, the gesture is a drag for the rest of its length.
                        if (!dragged &&
                            (change.position - down.position).getDistance() > viewConfiguration.touchSlop
                        ) {
                            dragged = true
                        }
                        if (!dragged) continue
                        // The change is consumed so other handlers do not also act on this drag.
                        val delta = change.positionChange()
                        change.consume()
                        if (target != null) {
                            val scale = viewport.current.scale
                            // Converts the screen delta in pixels to simulation units by dividing
                            // by density and camera scale. For example, 30 px at density 3 and
                            // scale 2 moves the node 5 units.
                            simulation.forces.x[target] += delta.x / pixelsPerDp / scale
                            simulation.forces.y[target] += delta.y / pixelsPerDp / scale
                        } else {
                            // Panning sets a manual camera, starting from the current one if none
                            // was set before. The delta passed is in screen dp and is not divided
                            // by scale.
                            viewport.manual = (viewport.manual ?: viewport.current).panned(delta.x / pixelsPerDp, delta.y / pixelsPerDp)
                        }
                    }
                    when {
                        // A tap on a node opens it. A node drag restarts the simulation so the
                        // layout settles around the new position, and a pan needs nothing more.
                        !dragged && target != null -> onOpen(target)
                        dragged && target != null -> onRun()
                    }
                }
            },
    ) {
        frame.let {} // re-draw after every physics step
        val forces = simulation.forces
        // Canvas size in dp, the same units the camera works in.
        val width = size.width.toDouble() / pixelsPerDp
        val height = size.height.toDouble() / pixelsPerDp
        // The lambda gives the viewport a camera fitted to the bounds of the positions of the
        // visible nodes only.
        val camera = viewport.resolve(width, height) {
            val points = (0 until minOf(forces.size, visible.size))
                .filter { visible[it] }
                .map { forces.point(it) }
            DocsGraphCamera.fit(DocsGraphLayout.fitBounds(points), width, height)
        }
        // Taking the smallest of the three lengths keeps every indexing below in range when they
        // differ, for example while the model and the simulation are being replaced.
        val nodeCount = minOf(model.nodes.size, minOf(forces.size, visible.size))
        if (nodeCount == 0) return@Canvas
        // Screen positions are in dp; they are multiplied by density at each draw call.
        val cameraX = FloatArray(nodeCount) { camera.screenX(forces.x[it], width).toFloat() }
        val cameraY = FloatArray(nodeCount) { camera.screenY(forces.y[it], height).toFloat() }
        // Hover focus: the hovered node and its neighbours.
        val focus = hovered.value?.takeIf { it < nodeCount }
        // Includes the hovered node itself along with its neighbours. It is empty when nothing is
        // hovered.
        val neighborhood = focus?.let { model.neighbors[it].toSet() + it } ?: emptySet()
        // The visible area plus a 40 dp margin, so circles and labels whose centres are just off
        // screen still get drawn.
        val view = Rect(-40f, -40f, width.toFloat() + 40f, height.toFloat() + 40f)
        fun onView(x: Float, y: Float): Boolean = view.contains(Offset(x, y))

        val edges = Path()
        val focusedEdges = Path()
        model.edges.forEach { edge ->
            if (edge.source < nodeCount &&
                edge.target < nodeCount &&
                visible[edge.source] &&
                visible[edge.target]
            ) {
                val x1 = cameraX[edge.source]
                val y1 = cameraY[edge.source]
                val x2 = cameraX[edge.target]
                val y2 = cameraY[edge.target]
                // An edge is drawn if either end is in view, or if its bounding box overlaps the
                // view. The box test catches edges that cross the screen with both ends off it.
                // min plus abs(difference) gives the larger coordinate.
                if (onView(x1, y1) || onView(x2, y2) || view.overlaps(
                        Rect(
                            minOf(x1, x2),
                            minOf(y1, y2),
                            minOf(x1, x2) + abs(x1 - x2),
                            minOf(y1, y2) + abs(y1 - y2),
                        ),
                    )
                ) {
                    // Edges that touch the hovered node go into a separate path so they can be
                    // drawn on top in the accent colour.
                    val toFocus = focus != null && (edge.source == focus || edge.target == focus)
                    (if (toFocus) focusedEdges else edges).apply {
                        moveTo(x1 * density, y1 * density)
                        lineTo(x2 * density, y2 * density)
                    }
                }
            }
        }
        // Ordinary edges drop from 0.32 to 0.12 alpha while a node is hovered, so the focused
        // edges stand out.
        drawPath(
            edges,
            colors.secondary.copy(alpha = if (focus == null) 0.32f else 0.12f),
            style = Stroke(1f * density),
        )
        drawPath(
            focusedEdges,
            colors.accentMark.copy(alpha = 0.85f),
            style = Stroke(1.5f * density),
        )
        // Batched circles: one path per group, split by focus.
        val fills = List(model.groups.size) { Path() }
        val dimmed = List(model.groups.size) { Path() }
        // Stays 0 for nodes that are hidden or culled. The ring and label loops below use radii >
        // 0 to mean the node was drawn.
        val radii = FloatArray(nodeCount)
        for (index in 0 until nodeCount) {
            if (!visible[index]) continue
            val sx = cameraX[index]
            val sy = cameraY[index]
            if (!onView(sx, sy)) continue
            // The node radius scales with zoom but never goes below 1.5 dp. For example, radius 4
            // at scale 0.25 gives 1.0, which is raised to 1.5.
            val radius = maxOf(1.5, model.nodes[index].radius * camera.scale).toFloat().also {
                radii[index] = it
            }
            val circle = Rect(
                (cameraX[index] - radius) * density,
                (cameraY[index] - radius) * density,
                (cameraX[index] + radius) * density,
                (cameraY[index] + radius) * density,
            )
            (if (focus != null && index !in neighborhood) dimmed else fills)[model.nodes[index].group]
                .addOval(circle)
        }
        // For each group the dimmed circles are drawn first at 0.25 alpha, then the full-colour
        // ones over them.
        model.groups.forEachIndexed { index, group ->
            val color = Color(group.color or 0xFF000000L)
            drawPath(dimmed[index], color.copy(alpha = 0.25f))
            drawPath(fills[index], color)
        }
        // The selected node gets an accent ring and the hovered node a primary ring, each 2 dp
        // outside the circle. The radii check skips nodes that were not drawn.
        listOf(selected to colors.accentMark, focus to colors.primary).forEach { (index, ring) ->
            if (index != null && index < nodeCount && visible[index] && radii[index] > 0) {
                drawCircle(
                    ring,
                    radius = (radii[index] + 2) * density,
                    center = Offset(cameraX[index] * density, cameraY[index] * density),
                    style = Stroke(2f * density),
                )
            }
        }
        // Labels: always on for small graphs; otherwise faded in by zoom and
        // node degree, capped in number.
        val dense = model.nodes.size <= 35
        // Counts labels drawn, so the number of labels for unfocused nodes can be capped.
        var labels = 0
        for (index in 0 until nodeCount) {
            // Labels appear only under nodes that were drawn.
            if (radii[index] <= 0) continue
            val focused = selected == index || index in neighborhood
            val alpha = if (focused || dense) {
                1.0
            } else {
                // Higher degree lets a label appear at lower zoom. For degree 9 the boost is 2, so
                // scale 0.4 gives (0.8 - 0.6) / 0.4 = 0.5 alpha. For degree 0, the label starts at
                // scale 0.6 and is fully shown at 1.0.
                val degreeBoost = 1 + sqrt(model.nodes[index].degree.toDouble()) / 3
                minOf(1.0, maxOf(0.0, (camera.scale * degreeBoost - 0.6) / 0.4))
            }
            // While a node is hovered, labels outside its neighbourhood drop to 30% of their
            // alpha.
            val fade = if (!focused && !dense && focus != null) alpha * 0.3 else alpha
            // Nearly transparent labels are skipped. Unfocused labels stop once 300 labels have
            // been drawn, while focused ones are always drawn and still add to the count.
            if (fade <= 0.02 || (!focused && labels >= 300)) continue
            labels += 1
            val text = model.nodes[index].shortTitle
            val laidOut = textMeasurer.measure(text, labelStyle)
            // The label is centred under the circle with a 3 dp gap below its edge.
            val x = cameraX[index] * density - laidOut.size.width / 2f
            val y = (cameraY[index] + radii[index] + 3) * density
            drawText(laidOut, topLeft = Offset(x, y), alpha = fade.toFloat())
        }
    }
}
