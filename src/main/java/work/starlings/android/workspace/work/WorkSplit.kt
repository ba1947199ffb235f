package work.starlings.android.workspace.work

import androidx.compose.runtime.Composable

/**
 * Two-pane data for the Work screen: the selected subject, the
 * back-to-overview callback and the detail content. Data only.
 */
class WorkSplit(
    /** The selected subject, if any. */
    val selectedSubject: String?,
    val onOverview: () -> Unit,
    val detail: (@Composable () -> Unit)?,
    /** Whether the Tasks-tab selection is active. */
    val myTasksSelected: Boolean = false,
)
