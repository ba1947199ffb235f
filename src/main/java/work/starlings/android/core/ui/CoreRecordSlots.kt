/*
 * Gathers three slot lambdas: two header titles for RowScope slots and one placeholder body for a
 * ColumnScope slot, each held once by the object.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkPlaceholderRows

// Shared composable lambdas used by CoreRecord.
internal object CoreRecordSlots {
    /**
     * Title text comes from core_load_failed, resolved at composition so it tracks the active
     * locale.
     */
    internal val loadFailedHeader: @Composable RowScope.() -> Unit = {
        WorkHeaderTitle(stringResource(R.string.core_load_failed))
    }

    internal val loadingRows: @Composable ColumnScope.() -> Unit = {
        WorkPlaceholderRows()
    }

    internal val signalsHeader: @Composable RowScope.() -> Unit = {
        WorkHeaderTitle(stringResource(R.string.core_signals_section))
    }
}
