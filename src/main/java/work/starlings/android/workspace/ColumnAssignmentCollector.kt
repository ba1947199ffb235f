package work.starlings.android.workspace

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import work.starlings.android.HomeLayout

// Repack the columns when the current assignment has become lopsided for the
// newly emitted module sizes.
internal class ColumnAssignmentCollector(
    private val columnModules: List<String>,
    private val columnAssignment: MutableState<Map<String, Boolean>?>,
) : FlowCollector<Map<String, Double>> {
    override suspend fun emit(value: Map<String, Double>) {
        // No assignment yet: nothing to repack.
        val current = columnAssignment.value ?: return
        // Only a lopsided assignment is replaced. The same 20.0 reaches the check and the repack.
        if (HomeLayout.columnsLopsided(
                columnModules,
                value,
                current,
                20.0,
            )
        ) {
            // The new packing comes from the emitted sizes, not from the current assignment.
            columnAssignment.value =
                HomeLayout.packColumns(columnModules, value, 20.0)
        }
    }
}
