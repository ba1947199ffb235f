package work.starlings.android.workspace.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.QuickNote

// Helpers for a quick note row: its edit, move and delete menu items and their
// semantics, a small fold button, and the state accessors used by the quick
// notes card.

private fun isNoteEditMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setNoteEditMenuOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

// Exposes the row as one button whose description joins the note body and the
// secondary text, with move and delete as custom accessibility actions.
private fun noteRowSemantics(
    note: QuickNote,
    secondary: String,
    clickLabel: String,
    moveLabel: String,
    deleteLabel: String,
    onOpen: (QuickNote) -> Unit,
    onMove: (QuickNote) -> Unit,
    onDelete: (QuickNote) -> Unit,
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = listOf(
        note.body,
        secondary,
    )
        .filter { it.isNotEmpty() }
        .joinToString(", ")
    role = Role.Button
    onClick(label = clickLabel) {
        onOpen(note)
        // Returning true tells the accessibility service the click was handled.
        true
    }
    customActions = listOf(
        CustomAccessibilityAction(moveLabel) {
            onMove(note)
            // True reports the move action as performed.
            true
        },
        CustomAccessibilityAction(deleteLabel) {
            onDelete(note)
            // True reports the delete action as performed.
            true
        },
    )
}

@Composable
private fun ColumnScope.noteRowMenuItems(
    onEdit: (QuickNote) -> Unit,
    note: QuickNote,
    onMove: (QuickNote) -> Unit,
    onDelete: (QuickNote) -> Unit,
    palette: StarlingsPalette,
    menuOpen: MutableState<Boolean>,
    moveLabel: String,
    deleteLabel: String,
) {
    // Each item closes the menu before running its callback, so the menu is shut whatever the
    // callback then does to the row. The icons have a null description because the item's text
    // already labels it.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.home_edit), color = palette.primary) },
        onClick = {
            setNoteEditMenuOpen(menuOpen, false)
            onEdit(note)
        },
        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null, tint = palette.primary) },
    )
    // The move label is passed in so this item shows the same text as the row's move accessibility
    // action.
    DropdownMenuItem(
        text = {
            Text(
                text = moveLabel,
                color = palette.primary,
            )
        },
        onClick = {
            setNoteEditMenuOpen(menuOpen, false)
            onMove(note)
        },
        leadingIcon = {
            Icon(
                Icons.Outlined.MoveToInbox,
                contentDescription = null,
                tint = palette.primary,
            )
        },
    )
    // Delete uses the danger colour for both text and icon, unlike the primary-coloured edit and
    // move items.
    DropdownMenuItem(
        text = { Text(deleteLabel, color = palette.danger) },
        onClick = {
            setNoteEditMenuOpen(menuOpen, false)
            onDelete(note)
        },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null, tint = palette.danger) },
    )
}

@Composable
private fun FoldButton(
    title: String,
    onClick: () -> Unit,
) {
    // The click modifier sits before the padding, so the padded area is tappable too. With
    // fillMaxWidth the whole width responds, and Role.Button makes it announced as a button.
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick, role = Role.Button)
            .padding(vertical = 4.dp),
        color = Starlings.colors.secondary,
        style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start),
    )
}

private fun setQuickNotesText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickNotesIndex(state: MutableIntState, index: Int) {
    // Writing intValue on a MutableIntState avoids boxing the index.
    state.intValue = index
}

private fun quickNotesFlag(state: State<Boolean>): Boolean {
    return state.value
}
