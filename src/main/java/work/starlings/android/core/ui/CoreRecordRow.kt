/*
 * Draws a record as a tappable list row showing its name and detail lines, with a long-press menu
 * that moves the record to another board column. The row holds only the menu's open flag. The move
 * itself is handed to CoreRowActions.onMove along with the record, the board field and the chosen
 * column.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import work.starlings.android.R
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreRules
import work.starlings.android.core.coreDisplayName
import work.starlings.android.core.coreString
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/** One list row: the record's name and details; tap opens it, long press opens the row menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CoreRecordRow(contract: CoreEntityContract, record: JsonObject, actions: CoreRowActions, onClick: () -> Unit) {
    // Each row keeps its own menu flag, so only the long-pressed row's menu opens.
    var menu by remember { mutableStateOf(false) }
    Box {
        // Padding comes after the clickable, so the whole padded area, at least 44dp tall, reacts
        // to taps.
        CoreRecordRowContent(
            contract,
            record,
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .combinedClickable(role = Role.Button, onClick = onClick, onLongClick = { menu = true })
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
        // Placed in the same Box so the dropdown anchors to this row.
        CoreRowMenu(record, actions, menu) { menu = false }
    }
}

/** The name in body ink over each detail line (CoreRules.rowDetails) in secondary caption. */
@Composable
internal fun CoreRecordRowContent(contract: CoreEntityContract, record: JsonObject, modifier: Modifier = Modifier) {
    val colors = Starlings.colors
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(coreDisplayName(record, contract.primaryField, contract.singularLabel), color = colors.primary, style = StarlingsType.body)
        for (line in CoreRules.rowDetails(contract, record)) {
            Text(line, color = colors.secondary, style = StarlingsType.caption)
        }
    }
}

/** The long-press menu: "Move to …" each other board column, when the board can move rows. */
@Composable
internal fun CoreRowMenu(record: JsonObject, actions: CoreRowActions, open: Boolean, onDismiss: () -> Unit) {
    // Without a board field nothing is drawn, so a long press sets the flag but shows no menu.
    val field = actions.boardField ?: return
    val colors = Starlings.colors
    // The row's current column value, compared as a string with each option's value.
    val current = coreString(record[field])
    DropdownMenu(
        expanded = open,
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(14.dp),
        containerColor = colors.elevated,
    ) {
        for (option in actions.columns) {
            // The current column is left out, so the menu lists only real moves. A row whose value
            // matches no option sees every column.
            if (option.value == current) continue
            // The menu closes before onMove runs.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.core_move_to, option.label), color = colors.primary, style = StarlingsType.body) },
                onClick = {
                    onDismiss()
                    actions.onMove(record, field, option)
                },
            )
        }
    }
}
