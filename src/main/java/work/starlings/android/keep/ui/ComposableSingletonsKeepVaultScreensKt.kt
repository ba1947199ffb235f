package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import work.starlings.android.ui.WorkPlaceholderRows

/** Content of a `WorkSection` on the vault screens: the shared placeholder rows. */
internal val keepVaultPlaceholderSection: @Composable ColumnScope.() -> Unit = {
    WorkPlaceholderRows()
}
