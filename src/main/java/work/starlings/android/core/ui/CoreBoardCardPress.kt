package work.starlings.android.core.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.CancellationException

/**
 * A board card's one press: awaits the down, then decides between open, menu and drag inside the
 * press itself. A release within the touch slop before the long-press timeout opens; the timeout
 * expiring opens the [menu], or, where the card can drag, lifts it. While lifted, [moves] follows
 * the pointer in root coordinates; a release after a move past the slop drops through [releases],
 * a release without one cancels and opens the menu, and a lost pointer or cancellation cancels.
 */
internal suspend fun AwaitPointerEventScope.coreBoardCardPress(
    canDrag: Boolean,
    opens: State<() -> Unit>,
    menu: MutableState<Boolean>,
    lifts: State<(root: Offset, grab: Offset, size: IntSize) -> Unit>,
    place: Array<LayoutCoordinates?>,
    cancels: State<() -> Unit>,
    releases: State<() -> Unit>,
    moves: State<(Offset) -> Unit>,
) {
    val down = awaitFirstDown()
    val slop = viewConfiguration.touchSlop
    var tapped = false
    // The down held for the full timeout is the long-press: the menu, or a lift where the card can drag.
    val held = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        do {
            val event = awaitPointerEvent()
            // A lost pointer ends the wait with false instead of null, so it counts neither as a
            // tap nor as a long press, and the function returns without acting.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull false
            if (change.changedToUp()) tapped = true
        } while (tapped.not() && (change.position - down.position).getDistance() <= slop)
        // The loop also stops on a move past the slop. That gives true with tapped still false, so
        // the press returns without opening anything.
        true
    }
    // Null means only that the timeout expired with the pointer still down and inside the slop.
    if (held == null) {
        if (canDrag.not()) {
            menu.value = true
            return
        }
    } else {
        if (tapped) opens.value()
        return
    }
    // Lifted: reports the grab point in root and local coordinates along with the pointer area's size.
    val root = (place[0])?.localToRoot(down.position) ?: down.position
    lifts.value(root, down.position, size)
    var dragged = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            // A pointer that disappears mid-drag falls through to the cancel below.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Consuming every change keeps outer gesture handlers from acting on the dragged
            // pointer.
            change.consume()
            if (change.changedToUp()) {
                if (dragged) {
                    releases.value()
                } else {
                    cancels.value()
                    menu.value = true
                }
                return
            }
            // Measured from the original down, not the last move; once set, it stays set.
            if ((change.position - down.position).getDistance() > slop) dragged = true
            moves.value(
                (place[0])?.localToRoot(change.position) ?: change.position,
            )
        }
        cancels.value()
    } catch (cancel: CancellationException) {
        // Cancel before rethrowing, so a lifted card is never left hanging when the coroutine
        // stops.
        cancels.value()
        throw cancel
    }
}
