/*
 * Holds two slot lambdas, each created once with the object and then reused.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows

// Shared composable lambdas used by CoreEntityList.
internal object CoreEntityListSlots {
    /**
     * The LazyItemScope receiver means it can only be invoked as a lazy list item, where it shows
     * the core_showing_cached note.
     */
    internal val cachedNote: @Composable LazyItemScope.() -> Unit = {
        WorkNote(stringResource(R.string.core_showing_cached))
    }

    internal val loadingRows: @Composable ColumnScope.() -> Unit = {
        WorkPlaceholderRows()
    }
}
