/*
 * Keeps a placeholder-rows slot as a single lambda held by the object, so every caller reuses one
 * instance.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import work.starlings.android.ui.WorkPlaceholderRows

// Shared composable lambdas used by CorePage.
internal object `ComposableSingletons$CorePageKt` {
    internal val `lambda$1443536238`: @Composable ColumnScope.() -> Unit = {
        WorkPlaceholderRows()
    }
}
