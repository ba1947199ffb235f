/*
 * Provides three reusable composable lambdas: placeholder rows for a column, a WorkSection
 * wrapping placeholder rows, and a 24 dp bottom spacer. The last two take LazyItemScope, so they
 * serve as lazy list item content.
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

internal object `ComposableSingletons$WorkBoardKt` {
    internal val `lambda$-705631192`: @Composable ColumnScope.() -> Unit =
        { WorkPlaceholderRows() }

    /**
     * Nests the placeholder rows inside WorkSection, so the whole block fills a single lazy list
     * item.
     */
    internal val `lambda$1939986206`: @Composable LazyItemScope.() -> Unit =
        { WorkSection { WorkPlaceholderRows() } }

    internal val `lambda$950877885`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.padding(bottom = 24.dp)) }
}
