/*
 * Holds one composable lambda, created once, that calls WorkPlaceholderRows and needs a
 * ColumnScope receiver, such as Column content.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import work.starlings.android.ui.WorkPlaceholderRows

internal object `ComposableSingletons$PartnerPaneKt` {
    internal val `lambda$1288724181`: @Composable ColumnScope.() -> Unit =
        { WorkPlaceholderRows() }
}
