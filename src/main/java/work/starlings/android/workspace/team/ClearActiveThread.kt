package work.starlings.android.workspace.team

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clear the team store's active thread when this disposes.
 */
class ClearActiveThread(private val team: TeamStore) : DisposableEffectResult {
    override fun dispose() {
        // Both null, so no thread stays marked active after dispose.
        team.setActiveThread(null, null)
    }
}
