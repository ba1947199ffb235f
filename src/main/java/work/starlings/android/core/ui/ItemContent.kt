/*
 * Renders one row of a lazy list. For each index it takes that JSON record from items and draws it
 * in a padded column whose background uses the palette panel colour, with a shape that panelShape
 * picks from the row's position and the section's record count. It then passes CoreTaskRow toggle
 * and open callbacks that are already bound to that record.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonObject

import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreTasks
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.WorkDivider

internal class ItemContent(
    private val items: List<JsonObject>,
    private val palette: StarlingsPalette,
    private val section: CoreTasks.Section,
    private val contract: CoreEntityContract,
    private val actions: CoreRowActions,
    private val onToggle: (JsonObject) -> Unit,
    private val onOpen: (JsonObject) -> Unit,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val record = items[i]
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .background(palette.panel, panelShape(i, section.records.size)),
        ) {
            // A divider goes above every row except the first, so lines only appear between rows.
            if (i > 0) WorkDivider()
            CoreTaskRow(
                contract = contract,
                record = record,
                actions = actions,
                onToggle = remember(onToggle, record) { ToggleRecordLambda(onToggle, record) },
                onOpen = remember(onOpen, record) { OpenRecordLambda(onOpen, record) },
            )
        }
    }
}
