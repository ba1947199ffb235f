/*
 * Keeps two prebuilt composable lambdas: a row header title read from work_subjects, and a spacer
 * that leaves 24 dp of bottom space.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.WorkHeaderTitle

internal object `ComposableSingletons$WorkOverviewKt` {
    internal val `lambda$-766334015`: @Composable RowScope.() -> Unit =
        { WorkHeaderTitle(stringResource(R.string.work_subjects)) }

    /**
     * Unlike the spacers in the sibling objects, this one takes no receiver, so any plain
     * composable slot can take it, not just lazy list items.
     */
    internal val `lambda$-1974580984`: @Composable () -> Unit =
        { Spacer(Modifier.padding(bottom = 24.dp)) }
}
