package work.starlings.android.workspace.calendar

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The motion state of one paging surface: a drag that rubber-bands past the page bounds and a fling
 * that carries the page off-screen before the calendar steps.
 */
class CalendarPageMotion(private val scope: CoroutineScope) {
    private var travel = 0f

    internal val drag = Animatable(0f)

    /** The offset to render. */
    val offset: Float get() = drag.value

    /** True while a commit is in flight, so a second gesture cannot double-apply. */
    private var settling = false

    internal fun began() {
        if (!settling) travel = 0f
    }

    internal fun dragged(
        amount: Float,
        width: Float,
    ) {
        if (settling) return
        travel += amount
        scope.launch { drag.snapTo(CalendarPaging.rubberBanded(travel, width)) }
    }

    internal fun finished(
        velocity: Float,
        width: Float,
        fling: Float,
        onSettle: (Int) -> Unit,
    ) {
        if (settling) return
        val direction = CalendarPaging.direction(travel, velocity, width, fling)
        scope.launch {
            if (direction == 0) {
                drag.animateTo(0f, spring(dampingRatio = 0.86f, stiffness = 500f))
                return@launch
            }
            settling = true
            // Carry the page fully off-screen in the swipe's own direction, let the caller change the
            // period, then reset the offset for the incoming page.
            drag.animateTo(-direction * width, spring(dampingRatio = 0.88f, stiffness = 400f))
            onSettle(direction)
            drag.snapTo(0f)
            travel = 0f
            settling = false
        }
    }
}
