/*
 * Groups reusable composable lambdas for subject history: placeholder rows for a column, a
 * WorkSection of placeholder rows, and two 24 dp bottom spacers for lazy list items. Each val is
 * created once when the object loads, so every read yields the same instance.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection

internal object SubjectHistoryParts {
    internal val placeholderRows: @Composable ColumnScope.() -> Unit =
        { WorkPlaceholderRows() }

    internal val placeholderSection: @Composable LazyItemScope.() -> Unit =
        { WorkSection { WorkPlaceholderRows() } }

    internal val endSpacer: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.padding(bottom = 24.dp)) }

    /**
     * Has the same content as endSpacer but is a separate object, so an identity check tells the
     * two apart.
     */
    internal val secondSpacer: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.padding(bottom = 24.dp)) }
}
