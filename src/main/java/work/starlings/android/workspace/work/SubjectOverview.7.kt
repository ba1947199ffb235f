package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.GoalStatus

/**
 * Settle one goal: mark it met, drop it, or reopen a settled one.
 */
@Composable
private fun GoalSettleDialog(
    goal: CrmGoal,
    onDismiss: () -> Unit,
    onPick: (GoalStatus) -> Unit,
) {
    val palette = Starlings.colors
    // Back or an outside tap calls onDismiss, like Cancel, leaving the status unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (goal.status == GoalStatus.OPEN) {
                // Picking only reports the new status; the dialog neither closes itself nor
                // changes the goal, so the caller must apply it and dismiss.
                TextButton(onClick = { onPick(GoalStatus.MET) }) {
                    Text(
                        stringResource(R.string.work_goal_met),
                        color = palette.primary,
                    )
                }
            } else {
                // Any status other than OPEN lands here, so a met or dropped goal offers reopening
                // in place of "met".
                TextButton(onClick = { onPick(GoalStatus.OPEN) }) {
                    Text(
                        stringResource(R.string.work_reopen),
                        color = palette.primary,
                    )
                }
            }
        },
        dismissButton = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only an open goal can be dropped.
                if (goal.status == GoalStatus.OPEN) {
                    TextButton(onClick = { onPick(GoalStatus.DROPPED) }) {
                        Text(
                            stringResource(R.string.work_goal_drop),
                            color = palette.danger,
                        )
                    }
                }
                // Cancel shows in every state, stacked below drop by the Column.
                TextButton(onClick = onDismiss) {
                    Text(
                        stringResource(R.string.work_cancel),
                        color = palette.primary,
                    )
                }
            }
        },
        title = {
            Text(goal.title, color = palette.primary, style = StarlingsType.headline)
        },
        containerColor = palette.elevated,
    )
}
