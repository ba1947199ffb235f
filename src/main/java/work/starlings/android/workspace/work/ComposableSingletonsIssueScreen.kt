/*
 * Keeps three prebuilt composable lambdas: two row header titles filled from the work_about and
 * work_activity strings, and one that draws placeholder rows.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkPlaceholderRows

internal object `ComposableSingletons$IssueScreenKt` {
    internal val `lambda$-1525385637`: @Composable RowScope.() -> Unit =
        { WorkHeaderTitle(stringResource(R.string.work_about)) }

    internal val `lambda$-1366004228`: @Composable RowScope.() -> Unit =
        { WorkHeaderTitle(stringResource(R.string.work_activity)) }

    /**
     * Needs a ColumnScope receiver, so it can only run as the content of a Column or a similar
     * column scope.
     */
    internal val `lambda$-833224168`: @Composable ColumnScope.() -> Unit =
        { WorkPlaceholderRows() }
}
