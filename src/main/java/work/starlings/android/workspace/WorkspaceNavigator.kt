package work.starlings.android.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Cross-surface navigation for card taps: open a destination surface and optionally
 * seed it to a detail route.
 *
 * A per-surface pending-route slot seeds child back stacks without multiplying
 * root destinations.
 */
class WorkspaceNavigator(private val select: (MemberSurface) -> Unit) {
    // One slot per surface, so a surface never sees a route meant for a different one.
    private val pending = mutableMapOf<MemberSurface, String>()

    /**
     * This is Compose state because pending is a plain map that Compose cannot observe. Reading
     * changes is what makes a composed tab recompose.
     */
    private var version by mutableStateOf(0)

    /** Select [surface], pending [route] (a surface-local back-stack base) in its
     * detail stack. An open with no route clears a stale pending route for that
     * surface. */
    fun open(surface: MemberSurface, route: String? = null) {
        if (route != null) pending[surface] = route else pending.remove(surface)
        // This is bumped even for the same surface and route, so a repeat open still signals a
        // change.
        version++
        select(surface)
    }

    /** Consume the pending route for [surface], if any. */
    internal fun take(surface: MemberSurface): String? = pending.remove(surface)

    /** Incremented on each open, so a composed tab can rebuild even when re-opening
     * the surface it is already on. */
    internal val changes: Int get() = version
}
