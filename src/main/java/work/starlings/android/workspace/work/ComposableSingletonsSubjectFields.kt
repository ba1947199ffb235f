/*
 * Holds two composable lambdas with identical content, each calling WorkPlaceholderRows in a
 * column scope. They are distinct instances, so they are not the same object.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import work.starlings.android.ui.WorkPlaceholderRows

internal object `ComposableSingletons$SubjectFieldsKt` {
    internal val `lambda$-952342420`: @Composable ColumnScope.() -> Unit =
        { WorkPlaceholderRows() }

    internal val `lambda$-486499132`: @Composable ColumnScope.() -> Unit =
        { WorkPlaceholderRows() }
}
