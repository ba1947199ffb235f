/*
 * Holds two shared composable lambdas that each show one localized string. The first runs in a
 * RowScope and shows the cal_ok text, and the second shows the background error title.
 */
package work.starlings.android.background

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R

object `ComposableSingletons$BackgroundMenuKt` {
    internal val `lambda$919764396`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cal_ok))
    }

    internal val `lambda$-1891733773`: @Composable () -> Unit = {
        Text(stringResource(R.string.background_error_title))
    }
}
