/*
 * Renders the all-day strip above a day grid and lets writable, non-subscribed all-day events be
 * dragged sideways to another day. AllDayBand merges the store's all-day events, adds the visible
 * all-day layers, asks CalendarAllDay.pack for a column range and lane for each item, then places
 * each block absolutely inside a box sized to the number of lanes. Event blocks get the
 * longPressMove modifier, which keeps the live drag offset in Compose state and draws it through a
 * graphics layer. While dragging it calls snap, and on release it calls onDrop, which turns the
 * horizontal pixel offset into a whole-day delta and launches store.reschedule in the band's
 * coroutine scope.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import work.starlings.android.CalEvent
import work.starlings.android.CalGroup
import work.starlings.android.CalSource
import work.starlings.android.CalendarDates
import work.starlings.android.CalendarMerge
import work.starlings.android.ui.Haptic

// Drag-to-move: long-press an all-day event and drag it across the day strip,
// then drop to reschedule; tapping still opens the sheet. Subscriptions and
// layers never move. Applies through store.reschedule.

/** Whether [e] may be rescheduled by drag — writable, not subscribed. */
internal fun canMove(e: CalEvent): Boolean =
    e.writable && e.source != CalSource.SUBSCRIPTION

/**
 * The long-press-drag destination modifier: [snap] turns the current offset into
 * a destination (the snapped offset is what haptics notch against), and [onDrop]
 * applies it — commit, and report whether anything landed (tap confirmation).
 */
@Composable
internal fun Modifier.longPressMove(
    enabled: Boolean,
    key: Any,
    snap: (Offset) -> Any,
    onDrop: (Offset) -> Boolean,
): Modifier {
    // When disabled, the modifier is returned untouched, so no long-press detector is installed
    // and the block keeps only its click handling.
    if (!enabled) return this
    // Null means no drag is in progress; keying on key gives a different event a fresh state.
    var drag by remember(key) { mutableStateOf<Offset?>(null) }
    // The pointerInput block restarts only when key changes, so these updated-state wrappers let
    // the running gesture call the latest snap and onDrop lambdas, which capture per-composition
    // values such as the packed start column.
    val currentDrop by rememberUpdatedState(onDrop)
    val currentSnap by rememberUpdatedState(snap)
    val view = LocalView.current
    // Holds the last snapped destination so the step haptic fires once per change of destination,
    // not on every pixel of movement; writes to this array are not observed state and cause no
    // recomposition.
    val notch = remember(key) { arrayOfNulls<Any>(1) }
    // While a drag is active the block is raised above its neighbours and drawn slightly faded.
    return this
        .zIndex(if (drag != null) 1000f else 0f)
        .graphicsLayer {
            // Translating in the graphics layer moves the block visually without relayout; at rest
            // the offset is zero and the block sits where the band placed it.
            val d = drag ?: Offset.Zero
            translationX = d.x
            translationY = d.y
            alpha = if (drag != null) 0.85f else 1f
        }
        .pointerInput(key) {
            // Offsets accumulate from zero at the long press. onDragEnd plays the tap haptic only
            // when onDrop reports a real move, while cancel discards the offset without dropping;
            // drag is cleared in both cases, so the block returns to its laid-out spot.
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    drag = Offset.Zero
                    notch[0] = currentSnap(Offset.Zero)
                    Haptic.TOGGLE.play(view)
                },
                onDragEnd = {
                    val d = drag
                    if (d != null && currentDrop(d)) Haptic.TAP.play(view)
                    drag = null
                },
                onDragCancel = { drag = null },
                onDrag = { change, amount ->
                    change.consume()
                    val day = (drag ?: Offset.Zero) + amount
                    drag = day
                    val snapped = currentSnap(day)
                    if (snapped != notch[0]) { notch[0] = snapped; Haptic.STEP.play(view) }
                },
            )
        }
}

/**
 * All-day strip: a packed multi-day arrangement, one row per lane, so an
 * event spans only the columns it is on. Tapping a block calls [onSelect]
 * or [onSelectLayer].
 */
@Composable
internal fun AllDayBand(
    store: CalendarStore,
    days: List<LocalDate>,
    now: Long,
    gutter: Dp,
    onSelect: (CalGroup) -> Unit,
    onSelectLayer: (CalendarLayerItem) -> Unit,
) {
    val zone = store.zone
    val scope = rememberCoroutineScope()
    // Overlapping all-day events are consolidated into groups first, and each group's id is what
    // pack and the lookups below use.
    val eventGroups = CalendarMerge.consolidate(store.events.filter { it.allDay }, zone)
    val layers = store.visibleLayers.filter { it.allDay }
    val layersById = layers.associateBy { it.id }
    val eventsById = eventGroups.associateBy { it.id }
    // Events and layers are packed together into one set of lanes; each placement carries start
    // and end indices into days plus a row.
    val placed = CalendarAllDay.pack(
        eventGroups.map { CalendarAllDay.Span(it.id, it.event.start, it.event.end) } +
            layers.map { CalendarAllDay.Span(it.id, it.start, it.end) },
        days,
        zone,
    )
    // With nothing placed, no band is emitted; this also keeps maxOf below from running on an
    // empty list, where it would throw.
    if (placed.isEmpty()) return
    val rowH = 24.dp
    val rows = placed.maxOf { it.row } + 1
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Spacer(Modifier.width(gutter))
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .height(rowH * rows.toFloat()),
        ) {
            // colW positions blocks in dp, while colPx converts the pixel drag offset into
            // fractional columns. Example: seven days in 350dp give colW 50dp, so a placement from
            // index 2 to 4 on row 1 sits at x 101dp and y 24dp, and is 148dp wide and 22dp tall.
            val colW = maxWidth / days.size
            val colPx = constraints.maxWidth.toFloat() / days.size
            val pad = 2.dp
            placed.forEach { pl ->
                val base = Modifier
                    .offset(
                        x = colW * pl.startIndex.toFloat() + 1.dp,
                        y = rowH * pl.row.toFloat(),
                    )
                    .width(colW * (pl.endIndex - pl.startIndex + 1).toFloat() - pad)
                    .height(rowH - pad)
                // Events are checked first, so an id present in both maps renders as an event.
                val group = eventsById[pl.id]
                val layer = layersById[pl.id]
                if (group != null) {
                    val event = group.event
                    val movable = canMove(event)
                    val colors = store.colors(group)
                    EventBlock(
                        group = group,
                        colors = colors,
                        now = now,
                        zone = zone,
                        compact = true,
                        modifier = base.longPressMove(
                            enabled = movable,
                            key = event.id,
                            snap = { d ->
                                CalendarAllDay.move(
                                    event.start, event.end, true, days,
                                    pl.startIndex, d.x / colPx, 0f, zone, store.display.snapMinutes,
                                ).dayDelta
                            },
                            onDrop = { d ->
                                val mv = CalendarAllDay.move(
                                    event.start, event.end, true, days,
                                    pl.startIndex, d.x / colPx, 0f, zone, store.display.snapMinutes,
                                )
                                if (mv.dayDelta != 0) {
                                    // Only the date moves: the new start is the start of the
                                    // original start day shifted by dayDelta, and the end keeps
                                    // the original duration. Example: an event starting on the 3rd
                                    // with dayDelta 2 restarts at the start of the 5th with the
                                    // same length.
                                    val day = CalendarDates.day(event.start, zone).plusDays(mv.dayDelta.toLong())
                                    val start = CalendarDates.startOfDay(day, zone)
                                    // The store write runs in the band's scope, so onDrop returns,
                                    // and the tap haptic plays, without waiting for it.
                                    scope.launch { store.reschedule(event, start, start + (event.end - event.start)) }
                                }
                                mv.dayDelta != 0
                            },
                        ),
                        onClick = { onSelect(group) },
                    )
                } else if (layer != null) {
                    // Layers get no drag modifier, so they can only be tapped.
                    LayerBlock(
                        layer = layer,
                        now = now,
                        zone = zone,
                        compact = true,
                        modifier = base,
                        onClick = { onSelectLayer(layer) },
                    )
                }
            }
        }
    }
}
