/*
 * Holds one composable lambda, built once and reused, that shows a WorkHeaderTitle with the
 * work_send_to string. It needs a RowScope receiver, so it runs as Row content.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.WorkHeaderTitle

internal object `ComposableSingletons$WorkQuickNotesKt` {
    internal val `lambda$27677169`: @Composable RowScope.() -> Unit =
        { WorkHeaderTitle(stringResource(R.string.work_send_to)) }
}
