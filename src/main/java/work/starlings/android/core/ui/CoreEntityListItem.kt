/*
 * Draws one LazyColumn row chosen by index: the record is taken from items, placed on a padded
 * panel, and shown through CoreRecordRow with the contract, row actions and a click that opens
 * that record. The panel shape comes from the index and the number of visible records, so both
 * lists must match the indices the list asks for.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.WorkDivider

// LazyColumn item content: one record row on a panel whose shape depends on
// its position among the visible rows, with a divider above all but the first.
internal class CoreEntityListItem(
    private val items: List<JsonObject>,
    private val palette: StarlingsPalette,
    private val visible: List<JsonObject>,
    private val contract: CoreEntityContract,
    private val actions: CoreRowActions,
    private val open: (JsonObject) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        i: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException here, before anything is drawn.
        val item = items[i]
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .background(palette.panel, panelShape(i, visible.size)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Index 0 gets no divider, so with three rows dividers appear only above rows 1 and 2.
            if (i > 0) WorkDivider()
            CoreRecordRow(
                contract,
                item,
                actions,
                onClick = remember(open, item) { { open(item) } },
            )
        }
    }

}
