/*
 * Provides one header-row lambda whose title text is resolved with stringResource at composition,
 * so it follows the current locale and configuration.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.WorkHeaderTitle

// Shared composable lambdas used by CoreRecordParts.
internal object `ComposableSingletons$CoreRecordPartsKt` {
    internal val `lambda$_679985038`: @Composable RowScope.() -> Unit = {
        WorkHeaderTitle(stringResource(R.string.core_overview))
    }
}
