/*
 * Runs the door pick and stores its failure, or null, in Compose state.
 */
package work.starlings.android

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun pickDoorAndClear(
    app: StarlingsApp,
    workspace: StarlingsWorkspace,
    context: Context,
    doorProblem: MutableState<AddWorkspaceFlow.Failure?>,
    doorBusy: MutableState<String?>,
) {
    doorProblem.value = pickOnDoor(app, workspace, context)
    // Busy is cleared only after the pick returns, spanning the whole suspend call.
    doorBusy.value = null
}
