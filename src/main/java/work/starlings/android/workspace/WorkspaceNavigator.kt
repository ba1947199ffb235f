package work.starlings.android.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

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

/**
 * The navigator for the surface shell, or null anywhere else.
 */
internal val LocalWorkspaceNavigator = staticCompositionLocalOf<WorkspaceNavigator?> { null }

/**
 * Hands [onRoute] the route pending for [surface] whenever the navigator's
 * change count moves. Does nothing when no navigator is provided.
 */
@Composable
internal fun rememberWorkspaceRoute(surface: MemberSurface, onRoute: (String) -> Unit) {
    // Without a provided navigator, this returns before starting any effect.
    val navigator = LocalWorkspaceNavigator.current ?: return
    // Keyed on the change count, so the effect restarts only when the count moves, not on every
    // recomposition.
    LaunchedEffect(navigator.changes) {
        // A null route skips onRoute.
        navigator.take(surface)?.let(onRoute)
    }
}

/**
 * Remembers a navigator that passes each selected surface to [select].
 */
@Composable
internal fun rememberNavigator(select: (MemberSurface) -> Unit): WorkspaceNavigator =
    remember { WorkspaceNavigator(select) }
