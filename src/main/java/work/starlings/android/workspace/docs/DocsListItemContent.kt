/*
 * Renders one entry of the document list as a callable object: the caller builds it with the rows,
 * the shared documents state, the rail state and the row actions, then invokes it with a lazy item
 * scope and an index. The index alone decides which corners are rounded and whether a divider
 * follows the row.
 */
package work.starlings.android.workspace.docs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius

// The per-item body of DocsListPage's document list: a DocumentRow on a panel background, rounded
// at the top of the first row and the bottom of the last, with an inset divider below all but the last.
private class DocsListItemContent(
    private val items: List<DocsDocumentSummary>,
    private val documentsState: MutableState<List<DocsDocumentSummary>>,
    private val rail: DocsRailState,
    private val actions: DocsRowActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The last position comes from the shared documents state, not from items, so the corners
        // and divider follow the current list length. For example, with three documents, index 2
        // gets the bottom corners and no divider.
        val lastIndex = documentsState.value.lastIndex
        // A single document passes both index checks, so all four corners are rounded.
        val shape = RoundedCornerShape(
            topStart = if (index == 0) StarlingsRadius.field else 0.dp,
            topEnd = if (index == 0) StarlingsRadius.field else 0.dp,
            bottomEnd = if (index == lastIndex) StarlingsRadius.field else 0.dp,
            bottomStart = if (index == lastIndex) StarlingsRadius.field else 0.dp,
        )
        Column(
            modifier = Modifier.fillMaxWidth().background(Starlings.colors.panel, shape),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DocumentRow(row, rail, actions)
            // Skipping the divider on the last row leaves nothing drawn below the rounded bottom
            // edge.
            if (index < lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 44.dp),
                    thickness = 1.dp,
                    color = Starlings.colors.border,
                )
            }
        }
    }
}
