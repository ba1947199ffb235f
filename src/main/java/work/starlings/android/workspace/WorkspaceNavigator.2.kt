package work.starlings.android.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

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
