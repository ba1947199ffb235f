package work.starlings.android.workspace.calendar

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import work.starlings.android.CalEvent

// Helpers for the calendar time grid.
internal suspend fun scrollToAnchor(
    density: Density,
    scroll: ScrollState,
    viewport: MutableFloatState,
    anchorHour: Int,
    store: CalendarStore,
) {
    // Wait for layout (the scroll range + viewport size) before measuring.
    withFrameNanos {}
    val hourPx = with(density) { store.display.hourHeight.dp.toPx() }
    val dayPx = hourPx * 24f + with(density) { 24.dp.toPx() }
    // When the whole day fits, stay at the top; otherwise put anchorHour at the top, e.g. 60dp
    // hours at density 2 and hour 8 scroll to 960px.
    scroll.scrollTo(
        if (dayPx <= viewport.floatValue) 0
        else (anchorHour * hourPx).roundToInt(),
    )
}

// Tap empty space to create, snapped to the display's snap interval.
internal suspend fun PointerInputScope.detectDayTaps(
    hour: Dp,
    store: CalendarStore,
    onCreate: (Long) -> Unit,
    dayStartMs: Long,
) {
    // Truncates then floors to the snap interval: 2.6 hours down with 15-minute snaps gives 156,
    // then 150 minutes, i.e. dayStartMs + 9,000,000.
    detectTapGestures(onTap = { pos ->
        val minutes = (pos.y / hour.toPx() * 60).toInt()
        val snapped = (minutes / store.display.snapMinutes) * store.display.snapMinutes
        onCreate(dayStartMs + snapped * 60_000L)
    })
}

// Move commit: reschedule the event to the moved range.
internal suspend fun rescheduleMove(store: CalendarStore, event: CalEvent, move: CalendarAllDay.Move) {
    store.reschedule(event, move.start, move.end)
}

// Pinch previews the hour height while zooming and commits it on release;
// onEnd gets the hour that was at the top when the pinch began.
internal suspend fun AwaitPointerEventScope.pinchHours(
    store: CalendarStore,
    topHour: () -> Int,
    onEnd: (anchorHour: Int) -> Unit,
) {
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var startDp: Float? = null
    var scale = 1f
    var anchor = 0
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.count { it.pressed } >= 2) {
            // Base height and anchor are taken once, when two fingers first press; scale
            // accumulates per-event zoom against that base.
            val base = startDp
                ?: store.display.hourHeight.also {
                    startDp = it
                    anchor = topHour()
                }
            scale *= event.calculateZoom()
            store.previewHourHeight(CalendarDisplay.zoomed(base, scale))
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
    // One-finger gestures never set startDp, so nothing is committed and onEnd is not called.
    if (startDp != null) {
        store.updateDisplay(store.display)
        onEnd(anchor)
    }
}
