/*
 * Keeps three prebuilt composable lambdas: placeholder rows for a column, and two row header
 * titles read from the work_addresses and work_calls strings.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkPlaceholderRows

internal object `ComposableSingletons$WorkContactsKt` {
    /**
     * Needs a ColumnScope receiver, so it runs only as the content of a Column or a similar column
     * scope.
     */
    internal val `lambda$-1762916253`: @Composable ColumnScope.() -> Unit =
        { WorkPlaceholderRows() }

    internal val `lambda$605897135`: @Composable RowScope.() -> Unit =
        { WorkHeaderTitle(stringResource(R.string.work_addresses)) }

    internal val `lambda$50247384`: @Composable RowScope.() -> Unit =
        { WorkHeaderTitle(stringResource(R.string.work_calls)) }
}
