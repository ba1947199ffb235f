/*
 * Draws a board of columns, one per option, that scrolls sideways and lets a record's card be
 * long-pressed and dragged into another column. CoreBoard owns the shared state: a map of each
 * column's bounds in root coordinates, the board's own bounds, and a nullable BoardDrag for the
 * card in flight. CoreBoardCard runs the gesture loop and reports lift, move, release and cancel
 * in root coordinates. CoreBoard hit-tests the pointer against the column bounds to pick a target,
 * highlights that column, and calls actions.onMove on release. While a drag is live, an edge loop
 * scrolls the board and a floating copy of the card follows the finger.
 */
package work.starlings.android.core.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.geometry.CornerRadius
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreFieldOption
import work.starlings.android.core.CoreFields
import work.starlings.android.core.CoreRules
import work.starlings.android.core.coreId
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType

@Composable
internal fun CoreBoard(
    contract: CoreEntityContract,
    columns: List<CoreFieldOption>,
    records: List<JsonObject>,
    actions: CoreRowActions,
    open: (JsonObject) -> Unit,
) {
    val colors = Starlings.colors
    val view = LocalView.current
    val density = LocalDensity.current
    // Without a board field in the contract the composable returns here and draws nothing.
    val field = contract.board?.field ?: return
    val canMove = contract.canUpdate
    // Columns take 84% of the screen width, capped at 320dp; a 360dp screen gives 302.4dp, a 400dp
    // screen gives 336 and is capped to 320.
    val width = (LocalConfiguration.current.screenWidthDp * 0.84f).coerceAtMost(320f).dp
    val shape = RoundedCornerShape(StarlingsRadius.field)
    val scroll = rememberScrollState()
    // Column value maps to that column's bounds in root space, written on every layout pass; the
    // target lookup and the drop highlight depend on it.
    val frames = remember { mutableStateMapOf<String, Rect>() }
    var board by remember { mutableStateOf(Rect.Zero) }
    var drag by remember { mutableStateOf<BoardDrag?>(null) }
    // The target is the first column whose frame holds the pointer, but never the column the card
    // came from. Over the origin column or a gap it is null, so a release there moves nothing.
    val target =
        drag?.let { active ->
            columns.firstOrNull { frames[it.value]?.contains(active.pointer) == true }?.takeIf { it.value != active.from }
        }

    // While a card is dragged near the left or right edge, keep scrolling the board.
    LaunchedEffect(drag != null) {
        val edge = with(density) { 56.dp.toPx() }
        val step = with(density) { 14.dp.toPx() }
        // The effect restarts whenever drag flips between null and non-null. Because drag is
        // state, each pass of the loop reads the latest pointer and stops once the drag ends.
        while (drag != null) {
            val pointer = drag?.pointer?.x ?: break
            val amount =
                when {
                    // At density 2 the edge is 112px and the step 28px. With the board's left at
                    // 0, a pointer at x=80 scrolls left by 28px per pass, and at x=200 it does not
                    // scroll.
                    pointer < board.left + edge -> -step
                    pointer > board.right - edge -> step
                    else -> 0f
                }
            if (amount != 0f) scroll.scrollBy(amount)
            // One pass roughly every 16ms gives about 60 scroll steps a second while the pointer
            // stays in an edge zone.
            delay(16)
        }
    }

    // The board's root bounds drive the edge checks and turn the overlay's root-space pointer into
    // coordinates local to this Box.
    Box(Modifier.fillMaxSize().onGloballyPositioned { board = it.boundsInRoot() }) {
        // Finger scrolling is off during a drag so the gesture cannot pan the row; only the edge
        // loop's scrollBy moves it then.
        Row(
            modifier = Modifier.fillMaxSize().horizontalScroll(scroll, enabled = drag == null).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            columns.forEach { column ->
                val cards = CoreFields.boardRecords(records, field, column.value)
                val active = target?.value == column.value
                // Dropping a column's frame when it leaves composition keeps stale bounds from
                // catching the pointer.
                DisposableEffect(column.value) { onDispose { frames.remove(column.value) } }
                Column(
                    modifier =
                        Modifier.width(width).fillMaxHeight()
                            .onGloballyPositioned { frames[column.value] = it.boundsInRoot() }
                            .background(if (active) colors.accent.copy(alpha = 0.12f) else colors.panel, shape)
                            .then(if (active) Modifier.border(2.dp, colors.accent, shape) else Modifier)
                            .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(column.label, modifier = Modifier.weight(1f), color = colors.primary, style = StarlingsType.headline)
                        Text(CoreRules.count(cards.size), color = colors.secondary, style = StarlingsType.caption)
                    }
                    // Vertical finger scrolling in each column is also off while a card is lifted.
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), userScrollEnabled = drag == null) {
                        // Cards are keyed by coreId, so ids must be distinct within a column, as
                        // LazyColumn requires unique keys.
                        items(cards, key = { it.coreId }) { item ->
                            CoreBoardCard(
                                contract = contract,
                                record = item,
                                actions = actions,
                                lifted = drag?.record?.coreId == item.coreId,
                                canDrag = canMove,
                                onOpen = { open(item) },
                                onLift = { position, offset, rowSize ->
                                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                    drag = BoardDrag(item, column.value, position, offset, rowSize)
                                },
                                onMove = { position -> drag = drag?.copy(pointer = position) },
                                onRelease = { target?.let { actions.onMove(item, field, it) }; drag = null },
                                onCancel = { drag = null },
                            )
                        }
                        // The dashed drop slot is added only to the hovered column, after its
                        // cards.
                        if (active) item(key = "drop") { CoreDropPlaceholder(column.label) }
                    }
                }
            }
        }

        // The lifted card follows the pointer above the columns.
        val active = drag
        if (active != null) {
            // Example: pointer (300,500), grab (40,20), board top-left (0,100) give an overlay
            // offset of (260,380), so the grabbed point stays under the finger.
            val offset = board.topLeft
            Box(
                modifier =
                    Modifier.zIndex(1f)
                        .offset {
                            IntOffset(
                                (active.pointer.x - active.grab.x - offset.x).roundToInt(),
                                (active.pointer.y - active.grab.y - offset.y).roundToInt(),
                            )
                        }
                        .size(with(density) { active.size.width.toDp() }, with(density) { active.size.height.toDp() })
                        .shadow(8.dp, shape)
                        .background(colors.elevated, shape)
                        .border(1.dp, colors.border, shape)
                        .alpha(0.96f),
            ) {
                CoreRecordRowContent(contract, active.record, Modifier.padding(vertical = 6.dp))
            }
        }
    }
}

/**
 * from holds the origin column's value, pointer is in root coordinates, grab is the touch point
 * within the card, and size is in pixels.
 */
private data class BoardDrag(
    val record: JsonObject,
    val from: String,
    val pointer: Offset,
    val grab: Offset,
    val size: IntSize,
)

@Composable
private fun CoreBoardCard(
    contract: CoreEntityContract,
    record: JsonObject,
    actions: CoreRowActions,
    lifted: Boolean,
    canDrag: Boolean,
    onOpen: () -> Unit,
    onLift: (Offset, Offset, IntSize) -> Unit,
    onMove: (Offset) -> Unit,
    onRelease: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = Starlings.colors
    val shape = RoundedCornerShape(StarlingsRadius.field)
    var menu by remember { mutableStateOf(false) }
    /**
     * A one-slot array holds the card's latest coordinates without causing recomposition; root()
     * and the lift size read it.
     */
    val layout = remember { arrayOfNulls<LayoutCoordinates>(1) }
    /**
     * pointerInput restarts only when id or canDrag changes, so its long-lived coroutine calls
     * these updated wrappers to reach the newest callbacks.
     */
    val opens by rememberUpdatedState(onOpen)
    val lifts by rememberUpdatedState(onLift)
    val moves by rememberUpdatedState(onMove)
    val releases by rememberUpdatedState(onRelease)
    val cancels by rememberUpdatedState(onCancel)

    // Converts a position inside the card to root coordinates while the card is attached.
    fun root(local: Offset): Offset = layout[0]?.takeIf { it.isAttached }?.localToRoot(local) ?: local

    val id = record.coreId
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .onGloballyPositioned { layout[0] = it }
                .alpha(if (lifted) 0.35f else 1f)
                .background(colors.elevated, shape)
                .border(1.dp, colors.border, shape)
                .semantics {
                    // Accessibility services get click to open and long-click for the menu;
                    // dragging has no semantic action.
                    role = Role.Button
                    onClick { onOpen(); true }
                    onLongClick { menu = true; true }
                }
                .pointerInput(id, canDrag) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the gesture begin even when something
                        // inside the card has already consumed the down.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val press = awaitLongPressOrCancellation(down.id)
                        // A null press means the pointer lifted or the gesture was cancelled
                        // before the long-press timeout. The card opens only if every pointer is
                        // up, so a movement that cancels the press does not open it.
                        if (press == null) {
                            if (currentEvent.changes.all { it.changedToUp() }) opens()
                            return@awaitEachGesture
                        }
                        // Without update rights a long press opens the row menu instead of lifting
                        // the card.
                        if (!canDrag) {
                            menu = true
                            return@awaitEachGesture
                        }
                        press.consume()
                        // A card that has not been laid out yet reports IntSize.Zero as its size.
                        lifts(root(press.position), press.position, layout[0]?.size ?: IntSize.Zero)
                        while (true) {
                            // If the tracked pointer is missing from an event, the loop exits and
                            // the drag is cancelled.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == press.id } ?: break
                            if (change.changedToUp()) {
                                change.consume()
                                releases()
                                return@awaitEachGesture
                            }
                            // Each move is consumed, so the card's parents do not act on it while
                            // it is dragged.
                            change.consume()
                            moves(root(change.position))
                        }
                        cancels()
                    }
                },
    ) {
        CoreRecordRowContent(contract, record, Modifier.padding(vertical = 6.dp))
        // The menu opens from a long press or the accessibility long-click, and closing it resets
        // the flag.
        CoreRowMenu(record, actions, menu) { menu = false }
    }
}

@Composable
private fun CoreDropPlaceholder(label: String) {
    val colors = Starlings.colors
    val density = LocalDensity.current
    // The corner radius is turned into pixels so the dashed outline matches the card shape.
    val radius = with(density) { StarlingsRadius.field.toPx() }
    Box(
        modifier =
            Modifier.fillMaxWidth().height(52.dp).drawBehind {
                drawRoundRect(
                    color = colors.accent.copy(alpha = 0.7f),
                    cornerRadius = CornerRadius(radius, radius),
                    style =
                        Stroke(
                            width = 2.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                        ),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.ArrowDownward, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.primary)
            // The caption is the core_move_to string formatted with the column's label.
            Text(stringResource(R.string.core_move_to, label), color = colors.primary, style = StarlingsType.caption.copy(fontWeight = FontWeight.Medium))
        }
    }
}
