/*
 * Supplies a RowScope header lambda that titles the row with the core_unable_to_search string; the
 * object keeps one lambda instance for all callers.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.WorkHeaderTitle

// Shared composable lambdas used by CoreSearch.
internal object `ComposableSingletons$CoreSearchKt` {
    internal val `lambda$_1428831425`: @Composable RowScope.() -> Unit = {
        WorkHeaderTitle(stringResource(R.string.core_unable_to_search))
    }
}
